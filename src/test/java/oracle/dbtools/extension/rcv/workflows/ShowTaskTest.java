/*
 * Checks the printed output of rcv show_task against logs that taskLog writes under the folder
 * freshDatabase returns. Listing needs a live process named rman that writes the log, made from a
 * copy of /bin/sleep. Following reads keys from a pipe set as System.in, which a second thread
 * feeds an appended line and then q; the original System.in is put back afterwards.
 */
package oracle.dbtools.extension.rcv.workflows;

import static oracle.dbtools.extension.rcv.RcvTestSupport.AGENT_BASE;
import static oracle.dbtools.extension.rcv.RcvTestSupport.freshDatabase;
import static oracle.dbtools.extension.rcv.RcvTestSupport.rcv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShowTaskTest {

    private static Path taskLog(String db, int taskId, int lines) throws Exception {
        Path logs = Files.createDirectories(freshDatabase(db).resolve("task_logs"));
        String text = IntStream.rangeClosed(1, lines).mapToObj(i -> "line " + i + "\n").collect(Collectors.joining());
        return Files.writeString(logs.resolve("task_" + taskId + ".log"), text);
    }

    @Test
    void listsRmanProcessesThatWriteATaskLog(@TempDir Path bin) throws Exception {
        Path log = taskLog("ST_LIST", 5, 1);
        // A log with no process writing it lists nothing.
        assertTrue(rcv("rcv", "show_task", "-db_unique_name", "ST_LIST").contains("No active RMAN tasks found"));

        // The sleep copy named rman lives 30 seconds, with its output appended to the task 5 log.
        Path rman = Files.copy(Path.of("/bin/sleep"), bin.resolve("rman"));
        Process process = new ProcessBuilder(rman.toString(), "30")
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
        // The same folder reached through a symbolic link.
        Path link = AGENT_BASE.resolve("ST_LINK");
        // A link left by an earlier run would make createSymbolicLink fail.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, log.getParent().getParent().toAbsolutePath());
        try {
            String output = rcv("rcv", "show_task", "-db_unique_name", "ST_LIST");
            assertTrue(output.contains("ST_LIST | 5 | " + process.pid() + " | "), output);
            assertTrue(output.contains(log.toAbsolutePath().toString()), output);
            output = rcv("rcv", "show_task", "-db_unique_name", "ST_LINK");
            // Through the link, the same row appears under the name that was asked for.
            assertTrue(output.contains("ST_LINK | 5 | " + process.pid() + " | "), output);
        } finally {
            // Stops the sleep even when an assertion fails.
            process.destroy();
        }
    }

    @Test
    void printsTheLastLinesOfATaskLog() throws Exception {
        Path log = taskLog("ST_TAIL", 7, 15);
        String tail = rcv("rcv", "show_task", "-db_unique_name", "ST_TAIL", "-task_id", "7", "-tail", "3");
        assertTrue(tail.contains("line 13") && tail.contains("line 15") && !tail.contains("line 12"), tail);

        String byDefault = rcv("rcv", "show_task", "-db_unique_name", "ST_TAIL", "-task_id", "7");
        assertTrue(byDefault.contains("line 6") && !byDefault.contains("line 5\n"), byDefault);

        // A byte that is not UTF-8, as RMAN writes in a single-byte character set.
        Files.write(log, new byte[] {'x', (byte) 0xDC, '\n'}, StandardOpenOption.APPEND);
        assertTrue(rcv("rcv", "show_task", "-db_unique_name", "ST_TAIL", "-task_id", "7", "-tail", "2").contains("line 15"));

        assertEquals("No log found for task 8 of database ST_TAIL.\n",
                rcv("rcv", "show_task", "-db_unique_name", "ST_TAIL", "-task_id", "8"));
    }

    @Test
    void followsWhatIsAppendedUntilQ() throws Exception {
        Path log = taskLog("ST_FOLLOW", 9, 3);
        PipedOutputStream keyboard = new PipedOutputStream();
        InputStream in = System.in;
        System.setIn(new PipedInputStream(keyboard));
        Thread user = new Thread(() -> {
            try {
                // The pauses let the first tail print before the append, and let -follow pick up
                // the append before q arrives.
                Thread.sleep(800);
                Files.writeString(log, "appended line\n", StandardOpenOption.APPEND);
                Thread.sleep(1500);
                keyboard.write("q\n".getBytes());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        user.start();
        try {
            String output = rcv("rcv", "show_task", "-db_unique_name", "ST_FOLLOW", "-task_id", "9", "-tail", "1", "-follow");
            assertTrue(output.contains("line 3") && output.contains("appended line"), output);
            assertFalse(output.contains("line 2"), output);
        } finally {
            user.join();
            System.setIn(in);
        }
    }

    @Test
    void reportsMistakesInTheOptions() {
        assertEquals("-follow and -tail REQUIRE a -task_id.\n", rcv("rcv", "show_task", "-db_unique_name", "X", "-tail", "2"));
        assertEquals("-follow and -tail REQUIRE a -task_id.\n", rcv("rcv", "show_task", "-db_unique_name", "X", "-follow"));
        assertEquals("Missing required option -db_unique_name.\n", rcv("rcv", "show_task"));
        assertTrue(rcv("rcv", "show_tasks").startsWith("Usage: rcv"));
    }
}

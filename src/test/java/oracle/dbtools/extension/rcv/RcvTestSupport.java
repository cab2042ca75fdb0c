/*
 * Test helpers. rcv runs the command through RCVCommand.handleEvent and returns its console
 * output. freshDatabase clears one database's agent folder and the engine's records before a test
 * writes its own files. Both base paths come from the environment, so RCV_AGENT_BASE and
 * RCV_ENGINE_HOME must be set before the class loads.
 */
package oracle.dbtools.extension.rcv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/** Runs the rcv command as the host does and gives each test a fresh agent folder. */
public final class RcvTestSupport {
    public static final Path AGENT_BASE = Path.of(System.getenv("RCV_AGENT_BASE"));

    public static final Path ENGINE_HOME = Path.of(System.getenv("RCV_ENGINE_HOME"));

    private RcvTestSupport() {
    }

    /** Returns what the command printed. */
    public static String rcv(String... words) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer. WorkflowLogger's console handler
        // reads System.out for each record, so its output is captured too.
        System.setOut(new PrintStream(captured, true));
        try {
            // Passes a null connection and a new context; false means the words were not taken as
            // an rcv command.
            if (!new RCVCommand().handleEvent(null, new ScriptRunnerContext(), List.of(words))) {
                throw new AssertionError("not an rcv command");
            }
        } finally {
            // Restored in finally, so a failing command does not leave later tests writing into
            // this buffer.
            System.setOut(out);
        }
        return captured.toString();
    }

    /** Deletes what earlier runs left of the database, here and in the engine stand-in. */
    public static Path freshDatabase(String dbUniqueName) throws IOException {
        Path directory = AGENT_BASE.resolve(dbUniqueName);
        delete(directory);
        delete(ENGINE_HOME.resolve("registered").resolve(dbUniqueName));
        delete(ENGINE_HOME.resolve(dbUniqueName + ".properties"));
        return Files.createDirectories(directory);
    }

    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                // Reverse path order puts each entry before its parent folder, so folders are
                // empty by the time they are deleted; a missing path is skipped.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.delete(p);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }
        }
    }
}

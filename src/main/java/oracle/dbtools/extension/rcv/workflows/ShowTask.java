/*
 * Serves the show-task command for one database in one of two modes. With no task ID, it lists
 * running RMAN processes that hold open a task_<id>.log file in that database's task log
 * directory. With a task ID, it prints the last lines of that task's log and, if asked, keeps
 * printing whatever is appended. The Builder picks the database from the connection or the db
 * unique name option, copies the task ID, follow flag and tail count into the instance, and
 * rejects follow or tail without a task ID. run() picks the mode from whether taskId is null.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ShowTask extends ProtectedDatabaseWorkflow<Void> {

    public static boolean REQUIRES_CONNECTION = false;

    /**
     * Used when -tail is absent; the builder overwrites it only with a non-null tail value.
     */
    private static final int DEFAULT_TAIL_LINE_COUNT = 10;
    /**
     * Pause between file size checks in follow mode, so a q key press or an interrupt request is
     * noticed at most one interval late.
     */
    private static final long FOLLOW_POLL_INTERVAL_MILLIS = 500L;

    private boolean follow;
    /**
     * Lets the follow prompt and the TASK_OUTPUT wrapper appear once; every later chunk is logged
     * as raw text.
     */
    private boolean followStarted = false;
    private int tailLineCount = DEFAULT_TAIL_LINE_COUNT;
    /**
     * Null selects the active task listing in run(); any value selects the single log view.
     */
    private Integer taskId;

    private ShowTask(Connection conn, ScriptRunnerContext context) {
        super(RCVCommand.SubCommand.SHOW_TASK, conn, context);
    }

    private ShowTask(String dbUniqueName, ScriptRunnerContext context) {
        super(RCVCommand.SubCommand.SHOW_TASK, dbUniqueName, context);
    }

    /**
     * RMAN logs are named according to their task ID (e.g. task_42.log).
     */
    private static final Pattern RMAN_TASK_LOG_PATTERN = Pattern.compile("(?i)task_(\\d+)\\.log");

    /**
     * Row data for the active task list.
     */
    private static final class ActiveTask {

        /** Database unique name of the workflow. */
        private final String dbUniqueName;

        /** Parsed RMAN task ID from the log file name. */
        private final int taskId;

        /** Operating-system process ID of the RMAN process. */
        private final long pid;

        /** Time elapsed since the RMAN process started. */
        private final Duration elapsed;

        /** Path to the task output log opened by the RMAN process. */
        private final Path logPath;

        private ActiveTask(String dbUniqueName, int taskId, long pid, Duration elapsed, Path logPath) {
            this.dbUniqueName = dbUniqueName;
            this.taskId = taskId;
            this.pid = pid;
            this.elapsed = elapsed;
            this.logPath = logPath;
        }

        private String getDbUniqueName() {
            return dbUniqueName;
        }

        private int getTaskId() {
            return taskId;
        }

        private long getPid() {
            return pid;
        }

        private Duration getElapsed() {
            return elapsed;
        }

        private Path getLogPath() {
            return logPath;
        }
    }

    /**
     * Prints the RMAN tasks currently running for the workflow's database.
     */
    private void showActiveTasks() {
        // Made absolute and normalized because descriptor targets are later compared with this
        // path by exact equality of their parent.
        Path directory = Path.of(FleetAgentContext.get(getDbUniqueName()).getTaskLogsDirectory())
                .toAbsolutePath().normalize();
        // Descriptor targets are real paths, so symbolic links in an existing folder are resolved
        // too; a missing folder matches no task.
        try {
            if (Files.exists(directory)) {
                directory = directory.toRealPath();
            }
        } catch (IOException e) {
            throw Result.fileReadError(directory.toString(), e);
        }
        // Copied into a final local so the stream lambda below can capture it.
        final Path taskLogDirectory = directory;
        // One timestamp is shared by all processes, so every elapsed value in a listing is
        // measured from the same moment.
        final Instant now = Instant.now();

        final List<ActiveTask> activeTasks;

        // The process stream is closed by try-with-resources. Only processes alive at filtering
        // time are examined, and each yields at most one task.
        try (Stream<ProcessHandle> processes = ProcessHandle.allProcesses()) {
            activeTasks = processes.filter(ProcessHandle::isAlive)
                    .map(process -> findActiveTaskFromProcess(process, taskLogDirectory, now))
                    .flatMap(Optional::stream)
                    .collect(Collectors.toList());
        } catch (SecurityException e) {
            // A security manager refusing the process listing is reported as a read failure of
            // /proc.
            throw Result.fileReadError("/proc", e);
        }

        // With no matches, a message is logged instead of a table that has only its header.
        if (activeTasks.isEmpty()) {
            getLogger().info("No active RMAN tasks found for database " + getDbUniqueName() + ".");
            return;
        }

        logWithoutTimestamp(formatActiveTasks(activeTasks));
    }

    /**
     * Attempts to resolve one process to one RCV task.
     *
     * <p>
     * The RMAN process is identified by command name and then linked to its task log by checking
     * whether one of its file descriptors points to a task_<id>.log file in the task log directory.
     * </p>
     */
    private Optional<ActiveTask> findActiveTaskFromProcess(ProcessHandle process, Path taskLogDirectory, Instant now) {
        // A process whose command cannot be read gives an empty string here and is skipped.
        final String command = process.info().command().orElse("");

        if (command.isEmpty()) {
            return Optional.empty();
        }

        final Path commandName = Path.of(command).getFileName();

        // Only the executable's base name is compared, ignoring case, so /u01/bin/rman and
        // RMAN.EXE both match. A path such as "/" has no file name and is rejected.
        if (commandName == null
                || !(commandName.toString().equalsIgnoreCase("rman")
                || commandName.toString().equalsIgnoreCase("rman.bin")
                || commandName.toString().equalsIgnoreCase("rman.exe"))) {
            return Optional.empty();
        }

        final Optional<Path> taskLogPath = findTaskLogPathFromProcess(process.pid(), taskLogDirectory);

        if (taskLogPath.isEmpty()) {
            return Optional.empty();
        }

        final Path logPath = taskLogPath.get();

        // The descriptor search already filtered by this pattern; matching again is what exposes
        // the digit group.
        final Matcher matcher = RMAN_TASK_LOG_PATTERN.matcher(logPath.getFileName().toString());

        if (!matcher.matches()) {
            return Optional.empty();
        }

        final int taskId;
        try {
            // Digits beyond int range, such as task_99999999999.log, drop this process instead of
            // failing the whole listing.
            taskId = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }

        // An unknown start time shows as 0s.
        final Duration elapsed = process.info()
                .startInstant()
                .map(start -> Duration.between(start, now))
                .orElse(Duration.ZERO);

        return Optional.of(
                new ActiveTask(getDbUniqueName(), taskId, process.pid(), elapsed, logPath)
        );
    }

    /**
     * Resolves a /proc file descriptor symlink to its absolute target path.
     */
    private Optional<Path> readFileDescriptorTarget(Path descriptor) {
        try {
            // Each /proc/<pid>/fd entry is a link whose target is the opened file; a relative
            // target is resolved against the fd directory.
            Path target = Files.readSymbolicLink(descriptor);
            if (!target.isAbsolute()) {
                target = descriptor.getParent().resolve(target);
            }
            return Optional.of(target.toAbsolutePath().normalize());
        } catch (IOException | SecurityException e) {
            // An unreadable descriptor is skipped, so one failure does not hide the other
            // descriptors of the process.
            return Optional.empty();
        }
    }

    /**
     * Finds the RMAN task log that is already open by a running RMAN process.
     */
    private Optional<Path> findTaskLogPathFromProcess(long pid, Path taskLogDirectory) {
        // Per-process descriptor directory; where it is absent or unreadable, the process yields
        // no log and is left out of the listing.
        final Path fileDescriptorDirectory = Path.of("/proc", Long.toString(pid), "fd");

        try (Stream<Path> descriptors = Files.list(fileDescriptorDirectory)) {
            // The parent must equal the task log directory exactly, so logs in subdirectories do
            // not match. Only the first matching descriptor is used when several task logs are
            // open.
            return descriptors.filter(Files::isSymbolicLink)
                    .map(this::readFileDescriptorTarget)
                    .flatMap(Optional::stream)
                    .filter(path -> taskLogDirectory.equals(path.getParent()))
                    .filter(path -> RMAN_TASK_LOG_PATTERN.matcher(path.getFileName().toString()).matches())
                    .findFirst();
        } catch (IOException | SecurityException e) {
            return Optional.empty();
        }
    }

    /**
     * Formats detected RMAN tasks as a pipe-separated table.
     */
    private String formatActiveTasks(List<ActiveTask> activeTasks) {
        final String header = "DB Unique Name | Task ID | PID | Elapsed | Log";
        // The dash rule is as long as the header; data rows are not padded, so columns line up
        // only through the " | " separators.
        final String separator = "-".repeat(header.length());

        final StringBuilder output = new StringBuilder()
                .append(header)
                .append(System.lineSeparator())
                .append(separator)
                .append(System.lineSeparator());

        for (ActiveTask task : activeTasks) {
            // Example row: DB1 | 42 | 1234 | 5m | /logs/task_42.log.
            output.append(task.getDbUniqueName())
                    .append(" | ")
                    .append(task.getTaskId())
                    .append(" | ")
                    .append(task.getPid())
                    .append(" | ")
                    .append(formatElapsed(task.getElapsed()))
                    .append(" | ")
                    .append(task.getLogPath())
                    .append(System.lineSeparator());
        }

        return output.toString();
    }

    /**
     * Formats elapsed time using the largest useful time unit.
     */
    private String formatElapsed(Duration elapsed) {
        // A negative duration is clamped to zero, so it prints as 0s.
        final long seconds = Math.max(0, elapsed.getSeconds());

        // Values are truncated, not rounded: 59 seconds prints 59s, 3599 prints 59m and 7199
        // prints 1h.
        if (seconds < 60) {
            return seconds + "s";
        }

        if (seconds < 3600) {
            return (seconds / 60) + "m";
        }

        return (seconds / 3600) + "h";
    }

    public static class Builder extends Workflow.Builder<ShowTask.Builder> {

        /**
         * Created in the constructor so build() can reach its context; build() may replace it with
         * one bound to a db unique name.
         */
        private ShowTask showTask;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);

            // Without a connection the workflow starts with no database name, which build() then
            // requires from the option whenever a command was parsed.
            if (conn == null) {
                showTask = new ShowTask((String) null, context);
            } else {
                showTask = new ShowTask(conn, context);
            }
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);

            if (conn == null) {
                showTask = new ShowTask((String) null, context);
            } else {
                showTask = new ShowTask(conn, context);
            }
        }

        /**
         * An explicit db unique name replaces the connection-based instance but keeps its context.
         * With no parsed command, the instance is returned as constructed, with default options.
         */
        @Override
        public ShowTask build() {
            ParsedCommand command = getParsedCommand();

            if (command != null) {
                String dbUniqueName = command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);
                if (dbUniqueName != null) {
                    showTask = new ShowTask(dbUniqueName, showTask.getContext());
                }

                // Follow or tail without a task ID is rejected before the follow flag or tail
                // count is applied.
                showTask.taskId = command.getOptionValue(RCVOptions.Options.TASK_ID);
                if (showTask.taskId == null
                        && (command.isFlagSet(RCVOptions.Options.FOLLOW)
                        || command.getRawOptionValue(RCVOptions.Options.TAIL) != null)) {
                    throw Result.invalidOptionException(
                            "-follow and -tail REQUIRE a -task_id.");
                }

                showTask.follow = command.isFlagSet(RCVOptions.Options.FOLLOW);

                Integer tailLineCount = command.getOptionValue(RCVOptions.Options.TAIL);
                if (tailLineCount != null) {
                    showTask.tailLineCount = tailLineCount;
                }

                // Checked last, after the option may have replaced the instance, so either a
                // connection-derived name or the option satisfies it.
                if (showTask.getDbUniqueName() == null) {
                    throw Result.missingOptionException(
                            RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION",
                                    RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase()));
                }
            }

            return showTask;
        }

        @Override
        public ShowTask.Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        if (taskId == null) {
            showActiveTasks();
        } else {
            showTaskLog();
        }
        return null;
    }

    private void showTaskLog() {
        // The file name comes from the task ID, so task 42 maps to task_42.log in the database's
        // task log directory.
        Path taskLog = Path.of(FleetAgentContext.get(getDbUniqueName()).getTaskLogsDirectory(),
                "task_" + taskId + ".log");
        // A missing log is reported as information, not as an error, and follow is never started.
        if (Files.notExists(taskLog)) {
            getLogger().info(RcvMessages.format("TASK_OUTPUT_LOG_NOT_FOUND",
                    String.valueOf(taskId), getDbUniqueName()));
            return;
        }
        getLogger().info(RcvMessages.format("TASK_OUTPUT_LOG", taskLog));

        try {
            // The tail is printed first, and follow then continues from the file's current end.
            logOutput(readLastLines(taskLog, tailLineCount));
            if (follow) {
                follow(taskLog);
            }
        } catch (IOException e) {
            throw Result.fileReadError(taskLog.toString(), e);
        }
    }

    static String readLastLines(Path path, int lineCount) throws IOException {
        if (lineCount == 0) {
            return "";
        }
        Deque<String> lines = new ArrayDeque<>();
        // Decoded like the followed output, with the platform default charset; bytes that do not
        // decode are replaced instead of failing the read.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(path)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (lines.size() == lineCount) {
                    lines.removeFirst();
                }
                lines.addLast(line);
            }
        }
        // Joined without a trailing separator; an empty result is skipped by logOutput, so nothing
        // is printed.
        return String.join(System.lineSeparator(), lines);
    }

    private void follow(Path path) throws IOException {
        // Starts at the current end so text already shown by the tail is not printed again.
        long position = Files.size(path);
        // Ends when the script runner asks to interrupt or the user types q; otherwise only an
        // IOException leaves the loop.
        while (!getContext().shouldInterrupt() && !isQuitRequested()) {
            sleepBeforePolling();

            long size = Files.size(path);
            // A shrinking file is treated as truncated or replaced and is read again from its
            // start.
            if (size < position) {
                position = 0;
            }

            if (size > position) {
                logOutput(readAppendedData(path, position, size));
                // Position moves to the size measured before the read, so bytes appended during
                // the read are picked up on the next poll.
                position = size;
            }
        }
    }

    private String readAppendedData(Path path, long position, long size) throws IOException {
        // toIntExact throws ArithmeticException if more than Integer.MAX_VALUE bytes appear
        // between two polls.
        int length = Math.toIntExact(size - position);
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            byte[] bytes = new byte[length];
            file.seek(position);
            file.readFully(bytes);
            // Decoded with the platform default charset, like readLastLines.
            return new String(bytes);
        }
    }

    /**
     * Empty output is dropped. In follow mode the first chunk gets the follow prompt and the
     * TASK_OUTPUT wrapper, and later chunks are logged as they are; without follow, each call is
     * wrapped.
     */
    private void logOutput(String output) {
        if (!output.isEmpty()) {
            if (follow) {
                if (!followStarted) {
                    followStarted = true;
                    getLogger().info(RcvMessages.format("TASK_FOLLOW_PROMPT"));
                    getLogger().info(RcvMessages.format("TASK_OUTPUT", output));
                } else {
                    getLogger().info(output);
                }
            } else {
                getLogger().info(RcvMessages.format("TASK_OUTPUT", output));
            }
        }
    }

    private boolean isQuitRequested() throws IOException {
        // Reads a byte only when input is already buffered, so the poll loop never blocks on the
        // keyboard; any other key is consumed and ignored.
        return System.in.available() > 0 && Character.toLowerCase(System.in.read()) == 'q';
    }

    private void sleepBeforePolling() {
        try {
            Thread.sleep(FOLLOW_POLL_INTERVAL_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of discarding it.
            Thread.currentThread().interrupt();
        }
    }
}

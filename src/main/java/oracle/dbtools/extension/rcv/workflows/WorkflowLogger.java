/*
 * Builds a logger per workflow whose records go to the console and, when a sub-command and agent
 * base directory are known, also to a timestamped file. The console handler prints each message at
 * INFO or above with no level or time. The file handler appends every record with a timestamp,
 * level and any stack trace. Callers log through info, log or the underlying Logger, and
 * getLogFile gives the file path or null.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;

/**
 * Prints INFO and above as bare messages on System.out. A workflow's logger also writes every
 * level, with a timestamp, to its own file under $RCV_AGENT_BASE/logs.
 */
public class WorkflowLogger {
    /**
     * Millisecond precision keeps two workflows of one sub-command started in the same second in
     * separate files, named like configure_rman_<yyyyMMdd_HHmmss_SSS>.log.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

    /**
     * An anonymous logger is not registered by name, so the handlers added here belong to this
     * instance alone.
     */
    private final Logger logger = Logger.getAnonymousLogger();

    private final String logFile;

    /**
     * With no sub-command (the shared logger) or no agent base directory there is no log file.
     */
    public WorkflowLogger(RCVCommand.SubCommand subCommand) {
        // Without this, records would also reach the root logger's handlers and could be printed
        // twice.
        logger.setUseParentHandlers(false);
        // ALL lets FINE records through to the file handler, while the console handler does its
        // own filtering.
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Compares numeric levels: WARNING (900) and SEVERE (1000) pass along with INFO
                // (800), while FINE (500) goes only to the file.
                if (record.getLevel().intValue() >= Level.INFO.intValue()) {
                    // System.out is read for each record, so output follows any later
                    // System.setOut.
                    System.out.println(record.getMessage());
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        String baseDirectory = RCVCommandBase.getAgentBaseDirectory();
        if (subCommand == null || baseDirectory == null) {
            logFile = null;
            return;
        }
        logFile = Path.of(baseDirectory, "logs", subCommand.name().toLowerCase(Locale.ROOT) + "_"
                + LocalDateTime.now().format(FILE_TIME) + ".log").toString();
        // The file handler is added only after logFile is set, so its publish never sees a null
        // path.
        logger.addHandler(new FileHandler());
    }

    public void info(String message) {
        logger.info(message);
    }

    public void log(Level level, String message) {
        logger.log(level, message);
    }

    public String getLogFile() {
        return logFile;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Appends each record to the log file, which is created with its folder on the first record. */
    private class FileHandler extends Handler {
        @Override
        public void publish(LogRecord record) {
            StringWriter line = new StringWriter();
            PrintWriter writer = new PrintWriter(line);
            // LocalDateTime.toString gives an ISO-8601 local time, and the level prints by name,
            // such as FINE.
            writer.println(LocalDateTime.now() + " " + record.getLevel() + " " + record.getMessage());
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(writer);
            }
            writer.flush();
            try {
                Path path = Path.of(logFile);
                // Run on every record, so a folder removed between records is created again.
                Files.createDirectories(path.getParent());
                // CREATE with APPEND makes the first record create the file and every later record
                // add to it.
                Files.writeString(path, line.toString(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // Failures go to the handler's ErrorManager instead of being thrown at the code
                // that logged.
                reportError(logFile, e, ErrorManager.WRITE_FAILURE);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}

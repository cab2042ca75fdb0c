package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.utils.console.ConsoleBase;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * One run of an rcv sub-command, with its own logger.
 */
public abstract class Workflow<T> {
    private final Connection connection;

    /** Null when the workflow runs as a step of another one. */
    private final ScriptRunnerContext context;

    private final WorkflowLogger logger;

    protected Workflow(RCVCommand.SubCommand subCommand, Connection conn, ScriptRunnerContext context) {
        this.connection = conn;
        this.context = context;
        this.logger = new WorkflowLogger(subCommand);
    }

    public WorkflowLogger getLogger() {
        return logger;
    }

    public Connection getConnection() {
        return connection;
    }

    public ScriptRunnerContext getContext() {
        return context;
    }

    /** Writes the exception with its stack trace to the log file only. */
    public void logException(Exception e) {
        logger.getLogger().log(Level.FINE, e.getMessage(), e);
    }

    public void logWithoutTimestamp(String message) {
        ConsoleBase.logWithoutTs(message);
    }

    public abstract T run();

    public abstract static class Builder<B extends Builder<B>> {
        private final ParsedCommand parsedCommand;

        protected Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            this.parsedCommand = command;
        }

        protected Builder(Connection conn, ScriptRunnerContext context) {
            this(null, conn, context);
        }

        /** Null when the workflow is built from values rather than typed options. */
        public ParsedCommand getParsedCommand() {
            return parsedCommand;
        }

        public abstract Workflow<?> build();

        public abstract B self();
    }
}

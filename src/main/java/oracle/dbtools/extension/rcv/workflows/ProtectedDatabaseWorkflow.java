package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A workflow for one protected database, named by its unique name.
 */
public abstract class ProtectedDatabaseWorkflow<T> extends Workflow<T> {
    private final String dbUniqueName;

    /** The unique name is read from the connection when there is one. */
    protected ProtectedDatabaseWorkflow(RCVCommand.SubCommand subCommand, Connection conn, ScriptRunnerContext context) {
        super(subCommand, conn, context);
        this.dbUniqueName = conn == null ? null : RCVCommandBase.getDbUniqueName(conn);
    }

    protected ProtectedDatabaseWorkflow(RCVCommand.SubCommand subCommand, String dbUniqueName, ScriptRunnerContext context) {
        super(subCommand, null, context);
        this.dbUniqueName = dbUniqueName;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }
}

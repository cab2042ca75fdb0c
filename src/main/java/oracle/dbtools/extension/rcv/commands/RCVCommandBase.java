package oracle.dbtools.extension.rcv.commands;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Shared logger, settings and database look-ups of the rcv command.
 */
public class RCVCommandBase {
    private static final WorkflowLogger LOGGER = new WorkflowLogger(null);

    /** The shared logger: console only. */
    public static WorkflowLogger getLogger() {
        return LOGGER;
    }

    public static String getOracleHome() {
        return System.getenv("ORACLE_HOME");
    }

    /** Null when RCV_AGENT_BASE is not set. */
    public static String getAgentBaseDirectory() {
        return System.getenv("RCV_AGENT_BASE");
    }

    public static String getDbUniqueName(Connection conn) {
        return DatabaseUtils.queryForString(conn, "select db_unique_name from v$database");
    }
}

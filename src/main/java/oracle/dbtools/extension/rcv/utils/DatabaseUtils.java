package oracle.dbtools.extension.rcv.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;

/**
 * Look-ups on a protected database.
 */
public class DatabaseUtils {

    /** The first column of the first row, or null when there is no row. */
    public static String queryForString(Connection conn, String sql) {
        try (PreparedStatement statement = conn.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getString(1) : null;
        } catch (SQLException e) {
            throw new FleetAgentInternalException(RcvMessages.format("DB_QUERY_ERROR", sql, e.getMessage()), e);
        }
    }

    /** The number of the instance that the connection is on. */
    public static int getNodeId(Connection conn) {
        return Integer.parseInt(queryForString(conn, "select instance_number from v$instance"));
    }

    /**
     * Asks the local instance for its role through SQL*Plus as sysdba; false when that fails.
     */
    public static boolean isPhysicalStandby(String oracleHome, String oracleSid) {
        try {
            Path script = Files.createTempFile("database_role", ".sql");
            try {
                Files.writeString(script, "set heading off feedback off\nselect database_role from v$database;\nexit\n");
                SystemCommand.ExecutionResult result = new SystemCommand()
                        .setEnvironmentVariable("ORACLE_HOME", oracleHome)
                        .setEnvironmentVariable("ORACLE_SID", oracleSid)
                        .run(oracleHome + "/bin/sqlplus", "-s", "/ as sysdba", "@" + script);
                return result.getReturnCode() == 0 && result.getOutput().contains("PHYSICAL STANDBY");
            } finally {
                Files.delete(script);
            }
        } catch (IOException e) {
            return false;
        }
    }
}

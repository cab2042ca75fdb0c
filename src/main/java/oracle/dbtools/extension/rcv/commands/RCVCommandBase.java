/*
 * Static helpers shared by the rcv command and its models: one console logger, environment
 * look-ups for the Oracle home and the agent base, the database's unique name from v$database, and
 * a JDBC connection opened from the named connection in the database's agent.properties.
 * getConnection goes through FleetAgentContext, so it needs RCV_AGENT_BASE to be set.
 */
package oracle.dbtools.extension.rcv.commands;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Shared logger, settings and database look-ups of the rcv command.
 */
public class RCVCommandBase {
    /**
     * One instance serves every caller of getLogger.
     */
    private static final WorkflowLogger LOGGER = new WorkflowLogger(null);

    /** The shared logger: console only. */
    public static WorkflowLogger getLogger() {
        return LOGGER;
    }

    /**
     * Null when ORACLE_HOME is not set in the environment.
     */
    public static String getOracleHome() {
        return System.getenv("ORACLE_HOME");
    }

    /** Null when RCV_AGENT_BASE is not set. */
    public static String getAgentBaseDirectory() {
        return System.getenv("RCV_AGENT_BASE");
    }

    public static String getDbUniqueName(Connection conn) {
        // Null when the query returns no row; a SQL failure surfaces as
        // FleetAgentInternalException from queryForString.
        return DatabaseUtils.queryForString(conn, "select db_unique_name from v$database");
    }

    /**
     * Opens the database's named connection (connection_name in agent.properties) with plain
     * JDBC. Empty when there is none or it cannot be opened.
     */
    public static Optional<Connection> getConnection(String dbUniqueName) {
        // FleetAgentContext.get throws when RCV_AGENT_BASE is unset, so in that case this method
        // throws rather than returning empty.
        String connectionName = FleetAgentContext.get(dbUniqueName).getConnectionName();
        if (connectionName == null) {
            return Optional.empty();
        }
        // When the definition look-up is empty, so is the result.
        return NamedConnectionsManager.getConnectionDefinition(connectionName).flatMap(definition -> {
            Properties dbtoolsProperties = definition.getDbtoolsProperties();
            Properties properties = new Properties();
            // The ojdbc properties are copied first so that the user and password set below
            // replace any entries with the same keys.
            properties.putAll(definition.getOjdbcProperties());
            // A missing userName becomes an empty user rather than null, because Properties does
            // not accept null values.
            properties.setProperty("user", dbtoolsProperties.getProperty("userName", ""));
            try (TextSecret password = definition.getWallet().getPassword()) {
                properties.setProperty("password", new String(password.toCharArray()));
                return Optional.of(DriverManager.getConnection(dbtoolsProperties.getProperty("url"), properties));
            } catch (SQLException e) {
                getLogger().log(Level.FINE, RcvMessages.format("CONNECTION_FAILED", connectionName, e.getMessage()));
                return Optional.empty();
            }
        });
    }

    public static Database getDatabase(Connection conn) {
        return new Database(conn);
    }
}

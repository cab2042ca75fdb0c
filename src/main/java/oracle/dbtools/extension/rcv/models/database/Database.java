/*
 * Wraps a live connection to a protected database. It reads the database's unique name and
 * instance values eagerly at construction, so creating one runs two queries and throws
 * FleetAgentInternalException if either fails. The unique name then locates the agent's folder
 * through FleetAgentContext.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;
import oracle.dbtools.extension.rcv.models.ConnectString;

/**
 * A protected database reached through a live connection.
 */
public class Database {
    private final Connection connection;

    private final String dbUniqueName;

    private final DatabaseMetadataCache databaseMetadataCache;

    public Database(Connection connection) {
        this.connection = connection;
        // After construction, getDbUniqueName and getDatabaseMetadataCache only return stored
        // values.
        this.dbUniqueName = RCVCommandBase.getDbUniqueName(connection);
        this.databaseMetadataCache = new DatabaseMetadataCache(connection);
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    public DatabaseMetadataCache getDatabaseMetadataCache() {
        return databaseMetadataCache;
    }

    /** The descriptor that the connection's URL names after its "@". */
    public ConnectString getConnectString() {
        try {
            String url = connection.getMetaData().getURL();
            // Takes everything after the first '@', so jdbc:oracle:thin:@//host:1521/svc gives
            // //host:1521/svc. A URL with no '@' gives indexOf -1, so the whole URL becomes the
            // descriptor.
            return new ConnectString.Builder(url.substring(url.indexOf('@') + 1)).build();
        } catch (SQLException e) {
            throw new FleetAgentInternalException(RcvMessages.format("DB_QUERY_ERROR", "URL", e.getMessage()), e);
        }
    }

    public FleetAgentContext getFleetAgentContext() {
        // A new context is built on each call, which reads agent.properties again.
        return FleetAgentContext.get(dbUniqueName);
    }
}

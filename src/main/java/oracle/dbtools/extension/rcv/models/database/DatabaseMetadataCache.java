/*
 * Reads the connected instance's name once at construction and keeps it as the SID.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.utils.DatabaseUtils;

/**
 * Values of the database instance, read once from v$instance.
 */
public class DatabaseMetadataCache {
    private final String oracleSid;

    /**
     * Package-private, so only code in this package, such as Database, creates it.
     */
    DatabaseMetadataCache(Connection conn) {
        // Null when v$instance returns no row.
        this.oracleSid = DatabaseUtils.queryForString(conn, "select instance_name from v$instance");
    }

    public String getOracleSid() {
        return oracleSid;
    }
}

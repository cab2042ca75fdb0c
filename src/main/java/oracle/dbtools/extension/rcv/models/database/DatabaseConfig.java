package oracle.dbtools.extension.rcv.models.database;

import java.util.Optional;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;

/**
 * How the agent reaches a local database without a connection: its SID and Oracle home from
 * agent.properties.
 */
public class DatabaseConfig {
    private final String oracleSid;

    private DatabaseConfig(String oracleSid) {
        this.oracleSid = oracleSid;
    }

    /** Present when agent.properties sets oracle_sid. */
    public static Optional<DatabaseConfig> get(String dbUniqueName) {
        return Optional.ofNullable(cache(dbUniqueName).get("oracle_sid")).map(DatabaseConfig::new);
    }

    public String getOracleSid() {
        return oracleSid;
    }

    /** The database's oracle_home, else $ORACLE_HOME. */
    public static String getOracleHome(String dbUniqueName) {
        String oracleHome = cache(dbUniqueName).get("oracle_home");
        return oracleHome != null ? oracleHome : RCVCommandBase.getOracleHome();
    }

    private static ProtectedDatabaseCache cache(String dbUniqueName) {
        return FleetAgentContext.get(dbUniqueName).getProtectedDatabaseCache();
    }
}

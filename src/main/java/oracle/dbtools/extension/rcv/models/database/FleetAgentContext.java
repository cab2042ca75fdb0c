/*
 * Resolves a protected database's folder under RCV_AGENT_BASE and the paths inside it for TNS
 * configuration, scripts and task logs. It also loads that folder's agent.properties, once per
 * instance, for settings such as the named connection and the wallet location.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.nio.file.Path;
import java.util.Objects;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RcvMessages;

/**
 * The agent's folder of one protected database: $RCV_AGENT_BASE/&lt;DB_UNIQUE_NAME&gt;.
 */
public class FleetAgentContext {
    private final Path directory;

    private final ProtectedDatabaseCache protectedDatabaseCache;

    private FleetAgentContext(Path directory) {
        this.directory = directory;
        // agent.properties is read here, so each call of get reads the file again.
        this.protectedDatabaseCache = new ProtectedDatabaseCache(directory.resolve("agent.properties"));
    }

    public static FleetAgentContext get(String dbUniqueName) {
        // With RCV_AGENT_BASE unset this throws NullPointerException carrying the
        // AGENT_BASE_NOT_SET message; the message is formatted even when the variable is set.
        String baseDirectory = Objects.requireNonNull(RCVCommandBase.getAgentBaseDirectory(),
                RcvMessages.format("AGENT_BASE_NOT_SET"));
        // For example, base /u01/agent and ORCL give the folder /u01/agent/ORCL.
        return new FleetAgentContext(Path.of(baseDirectory, dbUniqueName));
    }

    public ProtectedDatabaseCache getProtectedDatabaseCache() {
        return protectedDatabaseCache;
    }

    public String getTnsAdmin() {
        return directory.resolve("tns_admin").toString();
    }

    public String getScriptsDirectory() {
        return directory.resolve("scripts").toString();
    }

    public String getTaskLogsDirectory() {
        return directory.resolve("task_logs").toString();
    }

    /** The host's named connection to the database, or null. */
    public String getConnectionName() {
        return protectedDatabaseCache.get("connection_name");
    }

    public String getWalletLocation() {
        return protectedDatabaseCache.getWalletLocation();
    }
}

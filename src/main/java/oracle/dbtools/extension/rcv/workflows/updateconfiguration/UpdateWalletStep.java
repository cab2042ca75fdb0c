/*
 * Takes the wallet location and credential alias cached for the database in FleetAgentContext and
 * sends both through a ConfigureRMAN workflow. That workflow is built and run the same way as in
 * the configuration step, with fetchLatestConfig(false).
 */
package oracle.dbtools.extension.rcv.workflows.updateconfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.workflows.ConfigureRMAN;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Sends the agent's wallet location and credential alias to the fleet engine.
 */
public class UpdateWalletStep {
    private final String dbUniqueName;

    private final WorkflowLogger logger;

    public UpdateWalletStep(String dbUniqueName, WorkflowLogger logger) {
        this.dbUniqueName = dbUniqueName;
        this.logger = logger;
    }

    public void run() {
        // Logged at FINE, so only the log file shows it.
        logger.log(Level.FINE, RcvMessages.format("UPDATE_WALLET_STEP", dbUniqueName));
        ProtectedDatabaseCache cache = FleetAgentContext.get(dbUniqueName).getProtectedDatabaseCache();
        // A HashMap accepts null values, so a cache missing either value still builds the map.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("wallet_location", cache.getWalletLocation());
        parameters.put("credential_alias", cache.getCredentialAlias());
        new ConfigureRMAN.Builder(dbUniqueName, 1, parameters).fetchLatestConfig(false).build().run();
    }
}

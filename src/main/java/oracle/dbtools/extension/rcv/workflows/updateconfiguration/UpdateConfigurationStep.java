/*
 * Reads this host's RMAN version through BackupManager and passes it as the single rman_version
 * entry to a ConfigureRMAN workflow built for the database, which then runs at once. A read
 * failure surfaces as Result.fileReadError naming version.rman, so the caller gets a user message
 * rather than an IOException.
 */
package oracle.dbtools.extension.rcv.workflows.updateconfiguration;

import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.utils.BackupManager;
import oracle.dbtools.extension.rcv.workflows.ConfigureRMAN;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Sends the RMAN version of this host to the fleet engine.
 */
public class UpdateConfigurationStep {
    private final String dbUniqueName;

    private final String ocid;

    private final WorkflowLogger logger;

    public UpdateConfigurationStep(String dbUniqueName, String ocid, WorkflowLogger logger) {
        this.dbUniqueName = dbUniqueName;
        this.ocid = ocid;
        this.logger = logger;
    }

    public void run() {
        // Logged at FINE, so the message reaches only the log file; ocid is used only in this
        // message.
        logger.log(Level.FINE, RcvMessages.format("UPDATE_CONFIGURATION_STEP", ocid));
        String rmanVersion;
        try {
            rmanVersion = BackupManager.getRMANVersion();
        } catch (IOException e) {
            throw Result.fileReadError("version.rman", e);
        }
        new ConfigureRMAN.Builder(dbUniqueName, 1, Collections.singletonMap("rman_version", rmanVersion))
                .fetchLatestConfig(false).build().run();
    }
}

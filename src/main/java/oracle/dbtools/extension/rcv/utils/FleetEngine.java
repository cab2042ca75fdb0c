/*
 * Talks to the dbms_ra_cmd_engine database package: holds its call templates, maps its numeric
 * return codes to names, and opens JDBC thin connections through a credential alias and wallet.
 * The retry helper re-executes an engine request while its status is one of several recoverable
 * failures. When the engine reports that the database is not registered, it registers the database
 * through BackupManager and tries again. Connections come from the same fleet agent context and
 * protected database cache that BackupManager uses.
 */
package oracle.dbtools.extension.rcv.utils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineRequest;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineResponse;
import oracle.dbtools.extension.rcv.models.commandengine.UpdateActionStatusRequest;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.jdbc.datasource.impl.OracleDataSource;

public class FleetEngine {
    private static final String DBMS_RA_CMD_ENGINE = "dbms_ra_cmd_engine";

    /**
     * Each template ends in "?" placeholders for a CallableStatement; the count must match the
     * procedure's parameter list.
     */
    public static final String INIT = DBMS_RA_CMD_ENGINE + ".init(?, ?, ?, ?, ?)";
    public static final String CONFIGURE = DBMS_RA_CMD_ENGINE + ".configure(?, ?, ?, ?)";
    private static final String CONFIGURE_WALLET_LOCATION = DBMS_RA_CMD_ENGINE + ".configure_wallet(?, ?, ?)";
    private static final String CONFIGURE_CREDENTIAL_ALIAS = DBMS_RA_CMD_ENGINE + ".configure_credential_alias(?, ?, ?)";
    private static final String CONFIGURE_MAX_CHANNELS = DBMS_RA_CMD_ENGINE + ".configure_maxChannels(?, ?, ?)";
    private static final String CONFIGURE_LIBRA_LOCATION = DBMS_RA_CMD_ENGINE + ".configure_libra(?, ?, ?)";
    public static final String UPDATE_ACTION_STATUS = DBMS_RA_CMD_ENGINE + ".action_status(?, ?, ?, ?, ?)";
    private static final String NEXT_ACTION = DBMS_RA_CMD_ENGINE + ".next_action(?, ?, ?, ?, ?)";
    private static final String GET_ACTION = DBMS_RA_CMD_ENGINE + ".get_action(?, ?, ?, ?)";

    public static final int DATABASE_NOT_REGISTERED = 5;
    public static final int FAIL = 100;
    public static final int SUCCESS = 200;

    /**
     * Only three codes are named; getMessage returns null for any other value, for example 300.
     */
    public static final Map<Integer, String> returnCodes = new HashMap<>() {{
        put(FAIL, "FAIL");
        put(SUCCESS, "SUCCESS");
        put(DATABASE_NOT_REGISTERED, "DATABASE_NOT_REGISTERED");
    }};

    public static String getMessage(int returnCode) {
        return returnCodes.get(returnCode);
    }

    /**
     * Makes up to three attempts, sleeping 5 seconds after each failed one. ORA-01017 stops at
     * once, and the third failure throws, so the loop never finishes with a null connection.
     * Example: failures on attempts 1 and 2 (counter 3, then 2) sleep; a failure at counter 1
     * throws.
     */
    public static Connection getEngineConnection(String tnsAdmin, String walletLocation, String credentialAlias)  {
        Connection conn = null;
        int maxRetry = 3;
        while(maxRetry > 0) {
            try {
                // The credential alias is used directly as the connect identifier, resolved
                // through the TNS admin directory and wallet set below.
                String url = "jdbc:oracle:thin:@" + credentialAlias;
                OracleDataSource ods = new OracleDataSource();
                Properties connectionProperties = new Properties();
                connectionProperties.setProperty("oracle.net.tns_admin", tnsAdmin);
                connectionProperties.setProperty("oracle.net.wallet_location", walletLocation);
                ods.setConnectionProperties(connectionProperties);
                ods.setURL(url);
                conn = ods.getConnection();
            } catch (SQLException e) {
                // ORA-01017 and the last attempt fail without a further retry.
                if(e.getMessage().contains("ORA-01017") || maxRetry == 1) {
                    throw Result.fengDatabaseConnectionException(credentialAlias, tnsAdmin, walletLocation, e);
                }
            }
            if(conn != null) {
                return conn;
            }
            maxRetry--;
            try {
                Thread.sleep(5000); // 5 seconds in milliseconds
            } catch (InterruptedException ignored) {}
        }

        return conn;
    }

    /**
     * Reads the TNS admin path from the context and the wallet location and alias from its
     * protected database cache for this unique name.
     */
    public static Connection getEngineConnection(String dbUniqueName) {
        FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        return getEngineConnection(fleetAgentContext.getTnsAdmin(),
                protectedDatabaseCache.getWalletLocation(),
                protectedDatabaseCache.getCredentialAlias());
    }

    /**
     * Same lookup as the name-based overload, using the context already attached to the database.
     */
    public static Connection getEngineConnection(Database database) {
        FleetAgentContext fleetAgentContext = database.getFleetAgentContext();
        return getEngineConnection(fleetAgentContext.getTnsAdmin(),
                                   fleetAgentContext.getProtectedDatabaseCache().getWalletLocation(),
                                   fleetAgentContext.getProtectedDatabaseCache().getCredentialAlias());
    }

    /**
     * Runs the prepared statement and reads the named OUT parameters O_STATUS_CODE and
     * O_STATUS_MESSAGE; the response carries no payload.
     */
    public static FleetEngineResponse updateActionStatus(UpdateActionStatusRequest request) throws SQLException{
        CallableStatement cs = request.getCallableStatement();
        cs.execute();
        int statusCode = cs.getInt("O_STATUS_CODE");
        String statusMessage = cs.getString("O_STATUS_MESSAGE");
        return new FleetEngineResponse<>(statusCode, statusMessage, null);
    }

    /**
     * Executes the request at most maxErrorCount times. Success returns at once. "Not configured"
     * and "incorrect action id" re-run immediately with no delay. "Not registered" registers and
     * re-runs. Any other status stops. Returns the last response, or null when maxErrorCount is 0
     * or less. Example: with 2, two "not registered" replies register twice and return the second
     * reply.
     */
    public static <T extends FleetEngineRequest, R> FleetEngineResponse<R> retry(
            int maxErrorCount, T request, WorkflowLogger wfLogger) throws SQLException {

        FleetEngineResponse<R> response = null;
        for(int errorCount = 0; errorCount < maxErrorCount; errorCount++) {
            response = request.execute();
            FleetEngineResponse.Status status = response.getStatus();

            if(status.equals(FleetEngineResponse.Status.SUCCESS))
                return response;

            if(status.equals(FleetEngineResponse.Status.FAIL_DATABASE_NOT_CONFIGURED)) {
                continue;
            }

            if(status.equals(FleetEngineResponse.Status.FAIL_DATABASE_NOT_REGISTERED)) {
                // A failed registration does not return false here; BackupManager.registerDatabase
                // throws instead, so the error leaves retry.
                if(registerDatabase(request.getDbUniqueName(), wfLogger)) {
                    continue;
                }
                else {
                    return response;
                }
            }

            if(status.equals(FleetEngineResponse.Status.FAIL_INCORRECT_ACTION_ID)) {
                continue;
            }
            break;
        }
        return response;
    }

    /**
     * Prefers the stored configuration's SID; without a configuration it falls back to a live
     * connection. If neither exists, nothing is registered and true is still returned.
     */
    private static boolean registerDatabase(String dbUniqueName, WorkflowLogger wfLogger) {
        BackupManager backupManager = null;
        Optional<DatabaseConfig> dbConfig = DatabaseConfig.get(dbUniqueName);
        if(dbConfig.isPresent()) {
            backupManager  = new BackupManager(dbUniqueName, dbConfig.get().getOracleSid());
        } else {
            Optional<Connection> dbConn = RCVCommandBase.getConnection(dbUniqueName);
            if (dbConn.isPresent()) {
                Database db = new Database(dbConn.get());
                backupManager = new BackupManager(db);
            }
        }
        if(backupManager != null) {
            backupManager.registerDatabase(wfLogger);
        }
        return true;
    }

    /**
     * Registers an already loaded database directly; failures surface as the exception thrown by
     * BackupManager.registerDatabase.
     */
    public static void registerDatabase(Database database, WorkflowLogger wfLogger) {
        BackupManager backupManager = new BackupManager(database);
        backupManager.registerDatabase(wfLogger);
    }
}

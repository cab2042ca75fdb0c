/*
 * Runs RMAN jobs for one database: registering it in the recovery catalog, backing up archived
 * redo logs, the spfile and the control file, plus reading the RMAN version and building backup
 * tags. Each instance binds a database unique name, an Oracle SID and the fleet agent context for
 * that name. The context supplies the scripts directory, the TNS admin path and the catalog
 * credential alias that every command needs. Registration and control-file backup share a fallback
 * that first connects as SYSBACKUP through the database's connect descriptor and then retries over
 * a bequeath connection. The redo log and spfile backups use a target built with no connect string
 * and return their result unchecked.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.ConnectString;
import oracle.dbtools.extension.rcv.models.DatabaseUser;
import oracle.dbtools.extension.rcv.models.RMANScript;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.systemcommands.RMANCommand;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.security.pki.OracleWallet;

/**
 * Every command built here passes the same SID, the Oracle home looked up by unique name, and the
 * context's TNS admin, so all three must resolve for the bound database.
 */
public class BackupManager {
    private final String dbUniqueName;

    private final String oracleSid;

    private final FleetAgentContext fleetAgentContext;

    /**
     * Stays null when the name-based constructor finds no connection; the SYSBACKUP fallback then
     * skips the descriptor attempt and runs only the bequeath target.
     */
    private Database database;

    private boolean isStandby;

    /**
     * Looks up a connection by unique name and builds a Database only when one is present. The SID
     * is taken as given rather than read from the database.
     */
    public BackupManager(String dbUniqueName, String oracleSid) {
            this.dbUniqueName = dbUniqueName;
            this.oracleSid = oracleSid;
            this.fleetAgentContext = FleetAgentContext.get(dbUniqueName);
            this.isStandby = DatabaseUtils.isPhysicalStandby(RCVCommandBase.getOracleHome(), oracleSid);
        Optional<Connection> conn = RCVCommandBase.getConnection(dbUniqueName);
        this.database = conn.isPresent() ? RCVCommandBase.getDatabase(conn.get()) : null;
    }

    /**
     * Takes the name and SID from the database and its metadata cache, so the argument must not be
     * null.
     */
    public BackupManager(Database database) {
        this.database = database;
        this.dbUniqueName = database.getDbUniqueName();
        this.oracleSid = database.getDatabaseMetadataCache().getOracleSid();
        this.fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        this.isStandby = DatabaseUtils.isPhysicalStandby(RCVCommandBase.getOracleHome(), oracleSid);
    }

    /**
     * Makes sure version.rman exists and is empty, runs RMAN on it with no target or catalog, and
     * pulls the version number out of the output. Returns null when no version appears; a null
     * agent base directory fails with NullPointerException before any file is touched.
     */
    public static String getRMANVersion() throws IOException {
        // The script lives in the base directory of the agent.
        String baseDirectory = RCVCommandBase.getAgentBaseDirectory();
        String fileName = Objects.requireNonNull(baseDirectory) + File.separator + "version.rman";
        File f = new File(fileName);
        // Create script if it doesn't exist or empty the file.
        if (f.exists()) {
            // A non-empty script is deleted and recreated so RMAN runs an empty script; an
            // existing empty file is reused as is.
            if (f.length() != 0) {
                Files.delete(f.toPath());
                f.createNewFile();
            }
        } else {
            f.createNewFile();
        }
        RMANScript rmanScript = new RMANScript(fileName);
        RMANCommand rmanCommand = new RMANCommand.Builder(null, null, rmanScript).build();
        SystemCommand.ExecutionResult result = rmanCommand.execute();
        // Requires at least one dotted part: for output containing "Version 19.3.0.0.0" group 1 is
        // "19.3.0.0.0", while "Version 19" does not match.
        Pattern version = Pattern.compile("Version\\s+((\\d+\\.)+\\d+)");
        Matcher matcher = version.matcher(result.getOutput());
        if(matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * The catalog is reached through the credential alias from the protected database cache.
     * Success means return code 0, or a non-zero code whose output reports RMAN-20002; anything
     * else throws.
     */
    public void registerDatabase(WorkflowLogger wfLogger) {
        ConnectString catalog = new ConnectString.Builder(fleetAgentContext.getProtectedDatabaseCache().getCredentialAlias()).build();
        SystemCommand.ExecutionResult executionResult = executeWithBequeathSysbackupFallback(
                target -> buildRegisterDatabaseCommand(target, catalog, wfLogger.getLogger()),
                result -> result.getReturnCode() == 0 || isRegistered(result),
                wfLogger.getLogger(),
                "register the database");
        // The check is repeated because the fallback returns the last command it ran, which can be
        // a failed bequeath attempt.
        if (executionResult.getReturnCode() != 0 && !isRegistered(executionResult)) {
            throw Result.registerDbError(executionResult, wfLogger.getLogFile());
        }
    }

    /**
     * The register script is generated anew for each attempt, so the fallback's second try gets
     * its own script file.
     */
    private RMANCommand buildRegisterDatabaseCommand(ConnectString target, ConnectString catalog, Logger logger) {
        RMANScript rmanScript = ScriptFactory.generateRegisterDatabaseScript(fleetAgentContext.getScriptsDirectory());
        return new RMANCommand.Builder(target, catalog, rmanScript)
                .tnsAdmin(fleetAgentContext.getTnsAdmin())
                .oracleSid(oracleSid)
                .oracleHome(DatabaseConfig.getOracleHome(dbUniqueName))
                .logger(logger)
                .append(true)
                .build();
    }

    /**
     * Runs an RMAN command against the database's connect descriptor as SYSBACKUP and, if that
     * does not succeed, retries with a bequeath SYSBACKUP target. Without a database only the
     * bequeath target is used.
     *
     * @param commandFactory builds an {@link RMANCommand} from a target connect string
     * @return the result of the last executed command
     */
    private SystemCommand.ExecutionResult executeWithBequeathSysbackupFallback(
            Function<ConnectString, RMANCommand> commandFactory,
            Predicate<SystemCommand.ExecutionResult> isSuccess,
            Logger logger,
            String operation) {
        // A connect string with no descriptor and the sysbackup privilege; this is the bequeath
        // target used both as the only attempt and as the retry.
        ConnectString bequeathTarget = new ConnectString.Builder().privilege("sysbackup").build();
        if (database == null) {
            return commandFactory.apply(bequeathTarget).execute();
        }

        String targetDescriptor = database.getConnectString().toDescriptorString();
        // Credentials for the descriptor are added to the agent wallet before the first attempt;
        // any failure there is only logged, so the SYSBACKUP attempt still runs.
        ensureTargetCredentialsInWallet(targetDescriptor, logger);

        ConnectString targetAsSysbackup = new ConnectString.Builder(targetDescriptor).privilege("sysbackup").build();
        SystemCommand.ExecutionResult result = commandFactory.apply(targetAsSysbackup).execute();
        if (isSuccess.test(result)) {
            return result;
        }

        // The logger is optional throughout; a null logger silences the retry message but not the
        // retry.
        if (logger != null) {
            logger.fine(RcvMessages.format("REGISTER_DB_RETRY_BEQUEATH", operation));
        }
        // The bequeath result is returned whether it succeeds or not; callers judge it themselves.
        return commandFactory.apply(bequeathTarget).execute();
    }

    /**
     * Stores the credentials of the named connection in the agent wallet for the given
     * descriptor, unless the wallet already contains it. Failures are only logged.
     */
    private void ensureTargetCredentialsInWallet(String targetDescriptor, Logger logger) {
        String walletLocation = fleetAgentContext.getWalletLocation();
        // A missing or blank wallet location skips the step with a warning.
        if (walletLocation == null || walletLocation.isBlank()) {
            if (logger != null) {
                logger.warning(RcvMessages.format("TARGET_CREDENTIALS_WALLET_LOCATION_MISSING"));
            }
            return;
        }
        try {
            OracleWallet wallet = WalletManager.createWallet(walletLocation);
            // An existing entry for this descriptor is left untouched, so repeated calls do not
            // rewrite the wallet.
            if (WalletManager.walletContainsConnectString(wallet, targetDescriptor)) {
                return;
            }
            String connectionName = fleetAgentContext.getConnectionName();
            Optional<ConnectionDefinition> definitionOptional =
                    NamedConnectionsManager.getConnectionDefinition(connectionName);
            if (definitionOptional.isEmpty()) {
                if (logger != null) {
                    logger.log(Level.WARNING,
                            RcvMessages.format("TARGET_CREDENTIALS_CONNECTION_NOT_FOUND", connectionName));
                }
                return;
            }
            ConnectionDefinition definition = definitionOptional.get();
            // The user name comes from the named connection's "userName" property, and the
            // password from that connection's own wallet.
            String username = definition.getDbtoolsProperties().getProperty("userName");
            // The TextSecret is closed by try-with-resources as soon as it has been stored.
            try (TextSecret password = definition.getWallet().getPassword()) {
                new DatabaseUser(username, password).storePassword(wallet, targetDescriptor);
            }
            if (logger != null) {
                logger.log(Level.FINE,
                        RcvMessages.format("TARGET_CREDENTIALS_ADDED", walletLocation, targetDescriptor));
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log(Level.WARNING,
                        RcvMessages.format("TARGET_CREDENTIALS_WALLET_ERROR", targetDescriptor, e.getMessage()));
            }
        }
    }

    /**
     * Example: return code 1 with "RMAN-20002" in the output counts as already registered; return
     * code 0 never does, since that case is judged separately.
     */
    private static boolean isRegistered(SystemCommand.ExecutionResult result) {
        return result.getReturnCode() != 0 && result.getOutput().contains("RMAN-20002");
    }

    /**
     * Script arguments 1 to 3 are the libra location, the wallet location and the credential
     * alias; Map.of throws NullPointerException if any of them is null. The result is returned
     * without checking its return code.
     */
    public SystemCommand.ExecutionResult backupArchivedRedoLogs(String logFile) {
        RMANScript rmanScript = ScriptFactory.generateArchivedRedoLogsBackupScript(fleetAgentContext.getScriptsDirectory());
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        Map<String, String> backupScriptArgs = Map.of(
                "1", protectedDatabaseCache.getLibraLocation(),
                "2", protectedDatabaseCache.getWalletLocation(),
                "3", fleetAgentContext.getProtectedDatabaseCache().getCredentialAlias());

        // A target with no connect string, unlike the SYSBACKUP descriptor used for registration.
        ConnectString target = new ConnectString.Builder().build();
        ConnectString catalog  = new ConnectString.Builder(fleetAgentContext.getProtectedDatabaseCache().getCredentialAlias()).build();
        RMANCommand rmanCommand = new RMANCommand.Builder(target, catalog, rmanScript)
                .args(backupScriptArgs)
                .oracleSid(oracleSid)
                .oracleHome(DatabaseConfig.getOracleHome(dbUniqueName))
                .tnsAdmin(fleetAgentContext.getTnsAdmin())
                .logFile(logFile)
                .append(true)
                .build();
        return rmanCommand.execute();
    }

    /**
     * Builds the same three positional arguments and catalog connection as the redo log backup,
     * with the spfile script, and also leaves checking the result to the caller.
     */
    public SystemCommand.ExecutionResult backupSpfile(String logFile) {
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        RMANScript rmanScript = ScriptFactory.generateSpfileBackupScript(fleetAgentContext.getScriptsDirectory());
        Map<String, String> backupScriptArgs = Map.of(
                "1", protectedDatabaseCache.getLibraLocation(),
                "2", protectedDatabaseCache.getWalletLocation(),
                "3", protectedDatabaseCache.getCredentialAlias());

        ConnectString target = new ConnectString.Builder().build();
        ConnectString catalog  = new ConnectString.Builder(protectedDatabaseCache.getCredentialAlias()).build();
        RMANCommand rmanCommand = new RMANCommand.Builder(target, catalog, rmanScript)
                .args(backupScriptArgs)
                .oracleSid(oracleSid)
                .oracleHome(DatabaseConfig.getOracleHome(dbUniqueName))
                .tnsAdmin(fleetAgentContext.getTnsAdmin())
                .logFile(logFile)
                .append(true)
                .build();

        return rmanCommand.execute();
    }

    /**
     * Unlike the other two backups, this one goes through the SYSBACKUP fallback and throws when
     * the last attempt's return code is non-zero.
     */
    public void backupControlFile(String rmanLogFile, Logger logger) {
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        Map<String, String> backupScriptArgs = Map.of(
                "1", protectedDatabaseCache.getLibraLocation(),
                "2", protectedDatabaseCache.getWalletLocation(),
                "3", protectedDatabaseCache.getCredentialAlias());
        ConnectString catalog  = new ConnectString.Builder(protectedDatabaseCache.getCredentialAlias()).build();
        // The argument map and catalog are built once and shared by both attempts; only the target
        // differs.
        SystemCommand.ExecutionResult result = executeWithBequeathSysbackupFallback(
                target -> buildControlFileBackupCommand(target, catalog, backupScriptArgs, rmanLogFile, logger),
                executionResult -> executionResult.getReturnCode() == 0,
                logger,
                "back up the control file");
        if(result.getReturnCode() != 0) {
            throw Result.rmanBackupCfError(result, rmanLogFile);
        }
    }

    /**
     * Each call generates a fresh control-file script, matching the register builder.
     */
    private RMANCommand buildControlFileBackupCommand(ConnectString target, ConnectString catalog,
            Map<String, String> backupScriptArgs, String rmanLogFile, Logger logger) {
        RMANScript rmanScript = ScriptFactory.generateControlFileBackupScript(fleetAgentContext.getScriptsDirectory());
        return new RMANCommand.Builder(target, catalog, rmanScript)
                .args(backupScriptArgs)
                .logFile(rmanLogFile)
                .logger(logger)
                .oracleSid(oracleSid)
                .oracleHome(DatabaseConfig.getOracleHome(dbUniqueName))
                .tnsAdmin(fleetAgentContext.getTnsAdmin())
                .append(true)
                .build();
    }

    /**
     * Produces tags of the form "rcv-incremental-<date string>.<three random characters>"; the
     * random suffix keeps tags made in the same instant apart.
     */
    public static String generateBackupTag() {
        String timestamp = Utils.getDateAsString();
        return String.format("rcv-incremental-%s.%s", timestamp, Utils.generateRandomString(3));
    }
}

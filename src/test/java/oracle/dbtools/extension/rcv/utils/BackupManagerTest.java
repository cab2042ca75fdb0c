/*
 * Tests BackupManager by pointing agent.properties at shell scripts named rman that record their
 * arguments or environment and then hand over to STAND_IN_RMAN, or fail on purpose. The cases
 * check registration, the three backup scripts, version reading and backup tags. With a
 * proxy-based JDBC driver they also check the order in which connect targets are tried.
 */
package oracle.dbtools.extension.rcv.utils;

import static oracle.dbtools.extension.rcv.RcvTestSupport.AGENT_BASE;
import static oracle.dbtools.extension.rcv.RcvTestSupport.ENGINE_HOME;
import static oracle.dbtools.extension.rcv.RcvTestSupport.freshDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.security.pki.OracleWallet;

class BackupManagerTest {
    /**
     * Absolute, so the exec line in each generated script works whatever the rman process's
     * working directory is.
     */
    private static final Path STAND_IN_RMAN = Path.of("stubs/oracle_home/bin/rman").toAbsolutePath();

    @TempDir
    Path temp;

    /** agent.properties of a database whose SID is its unique name. */
    private static void agent(String db, String... lines) throws Exception {
        // Extra lines come after the defaults, and the live-connection test relies on its
        // wallet_location taking effect over /w. With no extra lines, the empty last element
        // leaves the file ending in a newline.
        Files.writeString(freshDatabase(db).resolve("agent.properties"), String.join("\n", "oracle_sid=" + db,
                "credential_alias=rcvcat", "wallet_location=/w", "libra_location=/lib/libra.so", String.join("\n", lines)));
    }

    /** An Oracle home whose rman runs the script body, then the stand-in RMAN. */
    private Path oracleHome(String body) throws Exception {
        // Written under temp/home/bin so that the returned home is temp/home; the live test later
        // puts .dbtools under that same folder.
        Path rman = Files.createDirectories(temp.resolve("home/bin")).resolve("rman");
        // The body runs first; if it does not exit, exec replaces the shell with the rman at
        // STAND_IN_RMAN and passes every argument.
        Files.writeString(rman, "#!/bin/sh\n" + body + "\nexec " + STAND_IN_RMAN + " \"$@\"\n");
        // The script must be executable to run, and setPosixFilePermissions needs a POSIX file
        // system.
        Files.setPosixFilePermissions(rman, PosixFilePermissions.fromString("rwxr-xr-x"));
        return rman.getParent().getParent();
    }

    private static WorkflowLogger logger() {
        // CONFIGURE_RMAN gives the logger a log file whenever the agent base directory is known.
        return new WorkflowLogger(RCVCommand.SubCommand.CONFIGURE_RMAN);
    }

    @Test
    void registersTheDatabaseAndAcceptsRmanAlreadyRegistered() throws Exception {
        agent("BM_REG");
        BackupManager backupManager = new BackupManager("BM_REG", "BM_REG");
        backupManager.registerDatabase(logger());
        // The engine records a registration as a file under ENGINE_HOME/registered.
        assertTrue(Files.exists(ENGINE_HOME.resolve("registered/BM_REG")));
        // Registering again must complete without an exception.
        backupManager.registerDatabase(logger());
    }

    @Test
    void anyOtherRmanFailureIsThrown() throws Exception {
        // This rman prints an ORA error and exits 1 before reaching exec, so every RMAN call
        // fails.
        agent("BM_FAIL", "oracle_home=" + oracleHome("echo ORA-01031: insufficient privileges; exit 1"));
        BackupManager backupManager = new BackupManager("BM_FAIL", "BM_FAIL");
        assertThrows(Result.class, () -> backupManager.registerDatabase(logger()));
        Path log = temp.resolve("cf.log");
        // The second argument is null, and the failure message must name the log file passed in.
        Result error = assertThrows(Result.class, () -> backupManager.backupControlFile(log.toString(), null));
        assertTrue(error.getMessage().contains(log.toString()), error.getMessage());
    }

    @Test
    void backupsRunTheScriptWithTheAgentValuesIntoTheLog() throws Exception {
        Path sids = temp.resolve("sids");
        // Each run appends ORACLE_SID to the sids file, which records the SID each backup ran
        // under.
        agent("BM_BACKUP", "oracle_home=" + oracleHome("echo \"$ORACLE_SID\" >> " + sids));
        // The log is pre-filled, so the check on "earlier" shows that the backups append rather
        // than replace it.
        Path log = Files.writeString(temp.resolve("backup.log"), "earlier\n");
        BackupManager backupManager = new BackupManager("BM_BACKUP", "BM_BACKUP");
        assertEquals(0, backupManager.backupArchivedRedoLogs(log.toString()).getReturnCode());
        backupManager.backupSpfile(log.toString());
        backupManager.backupControlFile(log.toString(), null);
        String text = Files.readString(log);
        assertTrue(text.startsWith("earlier\n"), text);
        // The placeholders &1, &2 and &3 appear filled with libra_location, wallet_location and
        // credential_alias from agent.properties.
        assertTrue(text.contains("'SBT_LIBRARY=/lib/libra.so, ENV=(RA_WALLET=location=file:/w credential_alias=rcvcat)'"), text);
        assertTrue(text.contains("backup archivelog all not backed up;") && text.contains("backup spfile;")
                && text.contains("backup current controlfile;"), text);
        // Three lines, one per backup, each holding the oracle_sid from agent.properties.
        assertEquals("BM_BACKUP\nBM_BACKUP\nBM_BACKUP\n", Files.readString(sids));
    }

    @Test
    void readsTheVersionFromTheRmanBanner() throws Exception {
        // This test skips freshDatabase, so the base folder is created here; getRMANVersion writes
        // version.rman into it.
        Files.createDirectories(AGENT_BASE);
        assertEquals("19.3.0.0.0", BackupManager.getRMANVersion());
        assertTrue(Files.exists(AGENT_BASE.resolve("version.rman")));
    }

    @Test
    void backupTagsAreDistinct() {
        String tag = BackupManager.generateBackupTag();
        // Expects a date-time in the form getDateAsString produces, then a dot and three
        // characters from the set generateRandomString draws from.
        assertTrue(tag.matches("rcv-incremental-\\d{8}T\\d{6}\\.[a-z0-9]{3}"), tag);
        // Two tags made in the same second differ only in the random part.
        assertNotEquals(tag, BackupManager.generateBackupTag());
    }

    @Test
    void withALiveConnectionTheDescriptorIsTriedFirstThenBequeath() throws Exception {
        Path wallet = temp.resolve("wallet");
        Path targets = temp.resolve("targets");
        // This rman appends its second argument to targets and fails with ORA-12541 when that
        // target starts with /@. So the descriptor attempt fails, and only the next attempt
        // reaches the rman at STAND_IN_RMAN.
        agent("BM_LIVE", "connection_name=live", "wallet_location=" + wallet,
                "oracle_home=" + oracleHome("echo \"$2\" >> " + targets + "; case \"$2\" in /@*) echo ORA-12541; exit 1;; esac"));
        // The saved connection live, which ConnectionStorage finds through the user.home set
        // below; its URL carries the test driver's prefix.
        Path connection = Files.createDirectories(temp.resolve("home/.dbtools/connections/live"));
        Files.writeString(connection.resolve("dbtools.properties"), "name=live\nuserName=backup\npassword=secret\nurl=jdbc:rcvtest:@db:1521/svc\n");
        Driver driver = new TestDriver();
        DriverManager.registerDriver(driver);
        String home = System.getProperty("user.home");
        // Redirected for this call only. It is restored, and the driver deregistered, in finally
        // so other tests see neither.
        System.setProperty("user.home", temp.resolve("home").toString());
        try {
            new BackupManager("BM_LIVE", "BM_LIVE").registerDatabase(logger());
        } finally {
            System.setProperty("user.home", home);
            DriverManager.deregisterDriver(driver);
        }
        // The descriptor taken from the URL is tried first as sysbackup, and local bequeath as /
        // comes second.
        assertEquals("/@db:1521/svc as sysbackup\n/ as sysbackup\n", Files.readString(targets));
        // The credential is stored under the descriptor without its leading /@, in the wallet that
        // wallet_location names.
        assertTrue(OracleWallet.open(wallet.toString()).containsCredential("db:1521/svc"));
        assertTrue(Files.exists(ENGINE_HOME.resolve("registered/BM_LIVE")));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // Every call, Object methods included, goes to the handler, and a method the handler does
        // not match returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** A database whose unique name and SID are BM_LIVE: each query gives one row of that. */
    private static final class TestDriver implements Driver {
        @Override
        public Connection connect(String url, Properties info) {
            // Only prepareStatement and getMetaData return objects; any other Connection method,
            // such as close, returns null.
            return proxy(Connection.class, (c, method, args) -> switch (method.getName()) {
                case "prepareStatement" -> proxy(PreparedStatement.class, (s, m, a) -> m.getName().equals("executeQuery") ? row() : null);
                // Every DatabaseMetaData method returns the URL, which covers getURL.
                case "getMetaData" -> proxy(DatabaseMetaData.class, (d, m, a) -> url);
                default -> null;
            });
        }

        private static ResultSet row() {
            boolean[] read = {false};
            return proxy(ResultSet.class, (r, m, a) -> switch (m.getName()) {
                // True on the first call only: that call sets read[0] and yields true, and later
                // calls find it set and yield false, giving exactly one row.
                case "next" -> !read[0] && (read[0] = true);
                // Any column, by index or by label, reads BM_LIVE.
                case "getString" -> "BM_LIVE";
                default -> null;
            });
        }

        @Override
        public boolean acceptsURL(String url) {
            // DriverManager hands this driver only URLs with this prefix, such as the one in the
            // live connection.
            return url.startsWith("jdbc:rcvtest:");
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
            return new DriverPropertyInfo[0];
        }

        @Override
        public int getMajorVersion() {
            return 1;
        }

        @Override
        public int getMinorVersion() {
            return 0;
        }

        @Override
        public boolean jdbcCompliant() {
            return false;
        }

        @Override
        public Logger getParentLogger() {
            return null;
        }
    }
}

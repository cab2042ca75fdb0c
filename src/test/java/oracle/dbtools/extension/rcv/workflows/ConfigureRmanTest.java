/*
 * Runs configure_rman end to end through rcv against the engine's files under ENGINE_HOME and
 * checks what the engine stored in <db>.properties. agent() gives each database an ocid, a SID,
 * the alias cat_<db>, a wallet holding that alias's credential and a tnsnames.ora entry, so the
 * agent can connect. The tests cover stored values, registration of unknown databases, rewritten
 * values, option checks, a wallet lacking the credential and action status updates.
 */
package oracle.dbtools.extension.rcv.workflows;

import static oracle.dbtools.extension.rcv.RcvTestSupport.ENGINE_HOME;
import static oracle.dbtools.extension.rcv.RcvTestSupport.freshDatabase;
import static oracle.dbtools.extension.rcv.RcvTestSupport.rcv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.ZoneId;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineResponse;
import oracle.dbtools.extension.rcv.models.commandengine.UpdateActionStatusRequest;
import oracle.dbtools.extension.rcv.utils.FleetEngine;

class ConfigureRmanTest {

    /** A database whose agent reaches the engine stand-in: alias in tnsnames.ora, credential in the wallet. */
    private static Path agent(String db, boolean registered) throws Exception {
        // Clears earlier runs first, so stored values and registration come only from this test.
        Path directory = freshDatabase(db);
        Path wallet = Files.createDirectories(directory.resolve("wallet"));
        Files.writeString(directory.resolve("agent.properties"), "oracle_sid=" + db + "\nocid=ocid1." + db
                + "\ncredential_alias=cat_" + db + "\nwallet_location=" + wallet + "\nlibra_location=/lib/libra.so\n");
        // tnsnames.ora sits in the agent folder's tns_admin. The alias equals credential_alias, so
        // one name resolves both the address and the wallet credential.
        Files.writeString(Files.createDirectories(directory.resolve("tns_admin")).resolve("tnsnames.ora"),
                "cat_" + db + " = (DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=localhost)(PORT=1521)))\n");
        Files.writeString(wallet.resolve("credentials.properties"), "cat_" + db + "=agent/secret\n");
        if (registered) {
            // The marker file tells the engine that the database is already registered.
            Files.createDirectories(ENGINE_HOME.resolve("registered")).resolve(db).toFile().createNewFile();
        }
        return wallet;
    }

    private static Properties engineValues(String db) throws Exception {
        Properties values = new Properties();
        // Throws NoSuchFileException when the engine has stored nothing for the database.
        try (Reader reader = Files.newBufferedReader(ENGINE_HOME.resolve(db + ".properties"))) {
            values.load(reader);
        }
        return values;
    }

    @Test
    void sendsTheValueAfterTheAgentsOwnValues() throws Exception {
        Path wallet = agent("CR_SET", true);
        String output = rcv("rcv", "configure_rman", "-db_unique_name", "CR_SET", "-config_name", "client_max_channels", "-config_value", "4");
        // The first console line names the workflow's log file.
        assertTrue(output.startsWith("Log file: "), output);
        Properties values = engineValues("CR_SET");
        assertEquals("4", values.getProperty("client_max_channels"));
        // UpdateWalletStep sends wallet_location and credential_alias, and UpdateConfigurationStep
        // sends rman_version; all three are stored next to the configured value.
        assertEquals(wallet.toString(), values.getProperty("wallet_location"));
        assertEquals("cat_CR_SET", values.getProperty("credential_alias"));
        assertEquals("19.3.0.0.0", values.getProperty("rman_version"));
    }

    @Test
    void registersTheDatabaseWhenTheEngineDoesNotKnowIt() throws Exception {
        // There is no marker, so the engine first answers that the database is unknown and the
        // command must register it.
        agent("CR_REG", false);
        rcv("rcv", "configure_rman", "-db_unique_name", "CR_REG", "-config_name", "client_max_channels", "-config_value", "2");
        assertTrue(Files.exists(ENGINE_HOME.resolve("registered/CR_REG")));
        assertEquals("2", engineValues("CR_REG").getProperty("client_max_channels"));
    }

    @Test
    void startTimeGetsTheZoneAndALibraryPathIsKept() throws Exception {
        Path wallet = agent("CR_TIME", true);
        rcv("rcv", "configure_rman", "-db_unique_name", "CR_TIME", "-config_name", "preferred_backup_start_time", "-config_value", "02:30:00");
        rcv("rcv", "configure_rman", "-db_unique_name", "CR_TIME", "-config_name", "lib_ra_location", "-config_value", wallet.toString());
        Properties values = engineValues("CR_TIME");
        // A value of 02:30:00 is stored with a space and ZoneId.systemDefault().getId() appended,
        // so the engine receives the zone the host runs in.
        assertEquals("02:30:00 " + ZoneId.systemDefault().getId(), values.getProperty("preferred_backup_start_time"));
        // The wallet folder serves as an existing path and is stored unchanged.
        assertEquals(wallet.toString(), values.getProperty("lib_ra_location"));
    }

    @Test
    void reportsMistakesBeforeAnythingIsSent() throws Exception {
        // CR_BAD has no agent folder. Below, each mistake is the whole output, with no log file
        // line, so it is reported before the engine is reached.
        assertTrue(rcv("rcv", "configure_rman", "-db_unique_name", "CR_BAD", "-config_name", "RMAN_VERSION", "-config_value", "1")
                .startsWith("RMAN_VERSION cannot be configured. Configurable parameters: "));
        // A one-digit hour fails the HH:mm:ss check.
        assertEquals("Invalid value for preferred_backup_start_time: expected HH:mm:ss.\n",
                rcv("rcv", "configure_rman", "-db_unique_name", "CR_BAD", "-config_name", "preferred_backup_start_time", "-config_value", "2:30:00"));
        // lib_ra_location must name an existing file.
        assertEquals("File /no/such/lib.so does not exist.\n",
                rcv("rcv", "configure_rman", "-db_unique_name", "CR_BAD", "-config_name", "lib_ra_location", "-config_value", "/no/such/lib.so"));
        assertEquals("Missing required option -db_unique_name.\n",
                rcv("rcv", "configure_rman", "-config_name", "client_max_channels", "-config_value", "4"));
        assertEquals("Missing required option -config_name.\n",
                rcv("rcv", "configure_rman", "-db_unique_name", "CR_BAD", "-config_value", "4"));
        assertEquals("Missing required option -config_value.\n",
                rcv("rcv", "configure_rman", "-db_unique_name", "CR_BAD", "-config_name", "client_max_channels"));
    }

    @Test
    void aWalletWithoutTheCredentialFailsAtOnce() throws Exception {
        Path wallet = agent("CR_WALLET", true);
        // The wallet's alias no longer matches cat_CR_WALLET, so the login fails with ORA-01017.
        Files.writeString(wallet.resolve("credentials.properties"), "other=agent/secret\n");
        long start = System.nanoTime();
        String output = rcv("rcv", "configure_rman", "-db_unique_name", "CR_WALLET", "-config_name", "client_max_channels", "-config_value", "4");
        assertTrue(output.contains("ORA-01017"), output);
        // Four seconds in nanoseconds: a login failure must end the command without retrying.
        assertTrue(System.nanoTime() - start < 4_000_000_000L, "retried");
    }

    @Test
    void reportsAnActionStatus() throws Exception {
        agent("CR_ACTION", true);
        // Opens an engine connection from CR_ACTION's agent folder set up above.
        Connection conn = FleetEngine.getEngineConnection("CR_ACTION");
        // try-with-resources closes the request after the update.
        try (UpdateActionStatusRequest request = new UpdateActionStatusRequest.Builder(conn, "CR_ACTION", 1, 42, "SUCCEEDED",
                Logger.getAnonymousLogger()).build()) {
            assertEquals(FleetEngineResponse.Status.SUCCESS, FleetEngine.updateActionStatus(request).getStatus());
        }
        // The engine records the update as an entry keyed by the two numbers joined with /.
        assertTrue(Files.readString(ENGINE_HOME.resolve("actions.properties")).contains("1/42=SUCCEEDED"));
    }
}

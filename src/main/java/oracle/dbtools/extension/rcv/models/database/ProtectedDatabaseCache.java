package oracle.dbtools.extension.rcv.models.database;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * The agent's values for one protected database, read from its agent.properties. A missing file
 * reads as empty.
 */
public class ProtectedDatabaseCache {
    private final Properties properties = new Properties();

    ProtectedDatabaseCache(Path file) {
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw Result.fileReadError(file.toString(), e);
            }
        }
    }

    /** Null when the value is not set. */
    public String get(String name) {
        return properties.getProperty(name);
    }

    public String getOcid() {
        return get("ocid");
    }

    public String getCredentialAlias() {
        return get("credential_alias");
    }

    public String getWalletLocation() {
        return get("wallet_location");
    }

    /** The path of the SBT library. */
    public String getLibraLocation() {
        return get("libra_location");
    }
}

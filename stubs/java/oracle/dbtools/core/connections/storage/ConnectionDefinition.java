/*
 * Loads both properties files once, in the constructor; a missing file gives empty properties, and
 * a missing password key gives an empty password.
 */
package oracle.dbtools.core.connections.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Stand-in for the host's stored connection: read from the plain files of its folder (see
 * ConnectionStorage); the password is kept as plain text in dbtools.properties.
 */
public class ConnectionDefinition {
    private final Properties dbtoolsProperties;

    private final Properties ojdbcProperties;

    ConnectionDefinition(Path directory) {
        this.dbtoolsProperties = load(directory.resolve("dbtools.properties"));
        this.ojdbcProperties = load(directory.resolve("ojdbc.properties"));
    }

    private static Properties load(Path file) {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }

    public Properties getDbtoolsProperties() {
        return dbtoolsProperties;
    }

    public Properties getOjdbcProperties() {
        return ojdbcProperties;
    }

    public Wallet getWallet() {
        return new Wallet();
    }

    /** The connection's own secrets. */
    public class Wallet {
        public TextSecret getPassword() {
            return new TextSecret(dbtoolsProperties.getProperty("password", "").toCharArray());
        }
    }
}

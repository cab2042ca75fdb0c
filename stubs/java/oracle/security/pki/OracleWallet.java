package oracle.security.pki;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Stand-in for the wallet library: credentials (connect string = user/password) kept in a plain
 * properties file, credentials.properties, in the wallet folder.
 */
public class OracleWallet {
    private final Path file;

    private final Properties credentials = new Properties();

    private OracleWallet(Path file) {
        this.file = file;
    }

    /** Reads the wallet at the location; with no wallet there it starts empty. */
    public static OracleWallet open(String location) throws IOException {
        OracleWallet wallet = new OracleWallet(Path.of(location, "credentials.properties"));
        if (Files.exists(wallet.file)) {
            try (Reader reader = Files.newBufferedReader(wallet.file)) {
                wallet.credentials.load(reader);
            }
        }
        return wallet;
    }

    public boolean containsCredential(String connectString) {
        return credentials.containsKey(connectString);
    }

    public void createCredential(String connectString, String username, char[] password) {
        credentials.setProperty(connectString, username + "/" + new String(password));
    }

    /** Writes the wallet, creating its folder. */
    public void save() throws IOException {
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            credentials.store(writer, "Stand-in wallet");
        }
    }
}

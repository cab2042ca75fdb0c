package oracle.dbtools.extension.rcv.models;

import java.io.IOException;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.security.pki.OracleWallet;

/**
 * A database user and its password.
 */
public class DatabaseUser {
    private final String username;

    private final TextSecret password;

    public DatabaseUser(String username, TextSecret password) {
        this.username = username;
        this.password = password;
    }

    /** Stores the credential for the connect string in the wallet and saves the wallet. */
    public void storePassword(OracleWallet wallet, String connectString) throws IOException {
        wallet.createCredential(connectString, username, password.toCharArray());
        wallet.save();
    }
}

package oracle.dbtools.extension.rcv.utils;

import java.io.IOException;

import oracle.security.pki.OracleWallet;

/**
 * The agent's wallet of credentials.
 */
public class WalletManager {

    /** Opens the wallet at the location, or a new one that is written there when it is saved. */
    public static OracleWallet createWallet(String location) throws IOException {
        return OracleWallet.open(location);
    }

    public static boolean walletContainsConnectString(OracleWallet wallet, String connectString) {
        return wallet.containsCredential(connectString);
    }
}

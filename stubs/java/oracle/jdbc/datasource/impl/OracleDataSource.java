package oracle.jdbc.datasource.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

import oracle.security.pki.OracleWallet;

/**
 * Stand-in for the JDBC driver's data source. For jdbc:oracle:thin:@ALIAS it resolves the alias in
 * the tnsnames.ora of oracle.net.tns_admin and looks for its credential in the wallet at
 * oracle.net.wallet_location, then connects to the stand-in fleet engine.
 */
public class OracleDataSource {
    private Properties connectionProperties = new Properties();

    private String url;

    public void setConnectionProperties(Properties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public Connection getConnection() throws SQLException {
        String alias = url.substring(url.indexOf('@') + 1);
        Pattern entry = Pattern.compile("(?im)^\\s*" + Pattern.quote(alias) + "\\s*=");
        Path tnsnames = Path.of(connectionProperties.getProperty("oracle.net.tns_admin"), "tnsnames.ora");
        try {
            if (!Files.exists(tnsnames) || !entry.matcher(Files.readString(tnsnames)).find()) {
                throw new SQLException("ORA-12154: TNS:could not resolve the connect identifier specified");
            }
            if (!OracleWallet.open(connectionProperties.getProperty("oracle.net.wallet_location")).containsCredential(alias)) {
                throw new SQLException("ORA-01017: invalid username/password; logon denied");
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        return FleetEngineStandIn.connect();
    }
}

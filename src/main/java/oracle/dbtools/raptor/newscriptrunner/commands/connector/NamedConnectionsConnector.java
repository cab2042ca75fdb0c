/*
 * Opens database connections for a connection saved under a name. The constructor finds the stored
 * definition with that name, picks a connection helper for it (a fallback helper if none is found)
 * and records its authentication type. completeConnectionDetails fills a missing user, password,
 * role and database from the helper's stored credentials, prompting only when needed.
 * createConnection then builds the driver properties, normalizes the role and asks the same helper
 * for the connection, adding a failure message when none is made. The plugin given to
 * installPlugin is read by createConnection, so Kerberos properties are added only if it was
 * installed first.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import oracle.dbtools.core.connections.helpers.ConnectCredentials;
import oracle.dbtools.core.connections.helpers.ConnectionHelper;
import oracle.dbtools.core.connections.helpers.ConnectionHelperContext;
import oracle.dbtools.core.connections.helpers.ConnectionHelperFactory;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionReference;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.core.util.DbtoolsException;
import oracle.dbtools.plusplus.util.CommandContext;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPlugin;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.dbtools.raptor.utils.TNSHelper;

/**
 * Standard connector with default driver for the given connection name
 *
 */
public class NamedConnectionsConnector extends StandardFormConnector {
    /**
     * Set once in the constructor; it supplies the stored credentials, reports whether a username
     * or password must still be asked for, and makes the actual connection.
     */
    private final ConnectionHelper creator;
    /**
     * Fixed at construction; addAuthenticationProperties uses it only when the built properties
     * carry no authentication-services value.
     */
    private final ConnectionType connectionType; 

	private final String name;
	/**
	 * Stays null until installPlugin is called, and while null no authentication properties are
	 * added.
	 */
	private ConnectPlugin authPlugin;

	/**
	 * Loads stored references in directory order and returns the definition of the first whose
	 * name equals the argument; findFirst stops loading at that match, and the result is null when
	 * none matches.
	 */
	static ConnectionDefinition lookupDefinition(String name) {
		ConnectionStorage fileSystem = ConnectionStorage.instance();
		Optional<ConnectionReference> opt = fileSystem.listConnectionDirectories().stream()
				.map(fileSystem::loadConnectionReference)
				.filter(def -> Objects.equals(def.getConnectionName(), name))
				.findFirst();
		return opt.map(ConnectionReference::getConnectionDefinition).orElse(null);
	}

	NamedConnectionsConnector(ConnectorArgs args) {
		super(args);
		CommandContext cmdCtx = CommandContext.of(args.getScriptRunnerContext(), ConnectCommand.class);
		this.name = args.getPropertyValues().getValueOf(NamedConnectionProperty.NAME);
		var def = lookupDefinition(name);
		// With no stored definition the fallback helper is used, and connectionType becomes
		// DEFAULT because ConnectionType.of maps null to DEFAULT.
		if (def == null) {
			creator = ConnectionHelperFactory.createFallbackHelper();
		} else {
			creator = ConnectionHelperFactory.findHelper(ConnectionHelperContext.of(def, cmdCtx.getMessageLogger()));
		}
        this.connectionType = ConnectionType.of(def);		
	}

	@Override
	protected boolean completeConnectionDetails(Connection conn, ConnectionDetails cd) {
	    // Starts true, so when a user name was given explicitly the stored values are left
	    // untouched and the fields provider is still called.
	    boolean prompt = true;
	    ConnectCredentials credentials = creator.getCredentials();
	    String storedUser = credentials.getUsername();
	    TextSecret storedPwd = credentials.getPassword();
	    String role = credentials.getRole();
		String overrideUser = cd.getConnectName();
		TextSecret overridePassword = cd.getConnectPassword();
		if (overrideUser == null || overrideUser.isEmpty()) { // some values missing
		    // A password was given without a user: the stored user fills the gap; with none
		    // stored, prompting depends only on whether the helper needs a username.
		    if (overridePassword.isPresent()) {
		        if (storedUser != null) {
		            cd.setConnectName(storedUser);
		        } else {
		            // No username supplied, and none stored.
		            prompt = creator.requiresUsername();
		        }
		    } else {
		        if (storedUser != null) {
		            cd.setConnectName(storedUser);
		        }

		        if (storedPwd.isPresent()) {
		            cd.setConnectPassword(storedPwd);
		        }

		        // prompting only required if the driver does not provide the credentials
		        prompt = creator.requiresUsername() || creator.requiresPassword();
		    }

		    // apply the stored role
		    if (role != null && !role.isEmpty()) {
		        // The "as " prefix matches the form that createConnection strips before it
		        // validates the role.
		        cd.setRole("as " + role);
		    }
		    // identify the connection by its name
		    cd.setConnectDB(name);
        }

		if (prompt) {
			// Prompt for the missing fields
			ConnectionDetails updatedDetails = ctx.getConnectFieldsProvider().get3Fields(ctx, cd, false);
			if (updatedDetails != null) {
				// A null result from the provider leaves cd as it was.
				cd.cloneFrom(updatedDetails);
			}
		}		
		return true;
	}

	@Override
	protected ConnectionRec createConnection(List<String> urlMessage, String connectName, TextSecret connectPassword,
			String connectDB, String role) {
		Properties props = new Properties();
		// Set first, so a global property with the same key replaces it.
		props.setProperty("v$session.program", SQLPLUSUtil.getProductName());
		Properties globalProps = (Properties) ctx.getProperty("sqlcl.global.conn.props");
		if (globalProps != null) {
			for (String k : globalProps.stringPropertyNames()) {
				String v = globalProps.getProperty(k);
				props.setProperty(k, v);
			}
		}
		String tnsNamesDir = TNSHelper.getTnsnamesDir();
		if (tnsNamesDir != null) {
			// Set after the global properties, so it replaces any oracle.net.tns_admin value they
			// carried.
			props.setProperty("oracle.net.tns_admin", tnsNamesDir);
		}
		String realRole = null;
        // A valid role is used as is; "as sysdba" is split into "as" and "sysdba", and the
        // remainder is used if valid; any other text leaves the role null.
        if (role != null && !role.isEmpty()) {
            if (oracle.dbtools.raptor.newscriptrunner.commands.connector.OracleStandardFormConnector.isValidRole( role )) {
                realRole = role;
             }
            else {
                String[] retVal = SQLPLUSUtil.nextWordAndRest(role);
                if( "AS".equalsIgnoreCase( retVal[0] ) ) {
                    realRole = oracle.dbtools.raptor.newscriptrunner.commands.connector.OracleStandardFormConnector.isValidRole( retVal[1] ) ? retVal[1] : null;
                }
            }
        }

        // Add kerberos properties
        addAuthenticationProperties(props, connectionType, authPlugin);
		Connection conn = null;
        String feedback = null;
        try {
			// Either exception type leaves conn null and keeps its message for the failure text
			// below.
			conn = creator.createConnection(ConnectCredentials.of(connectName, connectPassword, realRole), props);
		} catch (SQLException | DbtoolsException ex) {
			feedback = ex.getLocalizedMessage();
			if(feedback==null) {
				feedback = ex.getMessage();
			}
		}
		// A failed attempt still returns a ConnectionRec, which here wraps the null connection.
		if (conn == null) {
			if( !ctx.isSQLPlusClassic() ) {
				urlMessage.add(ScriptRunnerDbArb.format("URL_MESSAGE", connectName, connectDB, feedback));
			}
			else {
				SQLPLUSUtil.classicUrlMessageAdd(urlMessage, connectName, connectDB, feedback);
			}
		}
		return new ConnectionRec(conn);
	}
	
    /**
     * Injects authentication-related properties into a connection properties object based on plugin and authentication service info.
     * 
     * <p>Properties are only added when a plugin is given and either the authentication services property
     * names KERBEROS5, or that property is absent and the {@code ConnectionType} is KERBEROS. The
     * authentication services property itself is never copied from the plugin.
     *
     * @param connectionProperties the {@link Properties} object to populate with the Kerberos authentication properties
     * @param connectionType the {@link ConnectionType} describing the intended connection behavior
     * @param authPlugin the {@link ConnectPlugin} supplying the Kerberos properties; may be {@code null}
     */
    static void addAuthenticationProperties(Properties connectionProperties, ConnectionType connectionType,
            ConnectPlugin authPlugin) {
        if (authPlugin == null) {
            return;
        }

        String authenticationServices = connectionProperties.getProperty("oracle.net.authentication_services");
        // For example, "(TCPS)" returns early even when the type is KERBEROS, while an absent
        // value with type KERBEROS lets the plugin properties through.
        if (authenticationServices != null 
                ? !ConnectionType.isKerberos(authenticationServices)
                : connectionType != ConnectionType.KERBEROS) {
            return;
        }

        Properties kerberosProperties = authPlugin.getAdditionalProperties();
        for (Map.Entry<Object, Object> property : kerberosProperties.entrySet()) {
            if (!"oracle.net.authentication_services".equals(property.getKey())) {
                // put replaces any existing value under the same key.
                connectionProperties.put(property.getKey(), property.getValue());
            }
        }
    }

    /**
     * Each call replaces the previous plugin, and it takes effect on the next createConnection.
     */
    protected final void installPlugin(ConnectPlugin addin) {
        this.authPlugin = addin;
    }	
}

/*
 * Classifies a stored connection definition as KERBEROS or DEFAULT from its ojdbc
 * authentication-services property; a null definition is DEFAULT.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.Arrays;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;

/**
 * Enum for different connection types  
 */
enum ConnectionType {

    DEFAULT,
    /** KERBEROS authentication */
    KERBEROS;

    static ConnectionType of(ConnectionDefinition def) {
        if (def == null) {
            return DEFAULT;
        }

        String authenticationServices = (String) def.getOjdbcProperties()
                .get("oracle.net.authentication_services");

        return isKerberos(authenticationServices) ? KERBEROS : DEFAULT;
    }

    static boolean isKerberos(final String authenticationServices) {
        // Splitting on runs of parentheses, commas and whitespace turns "(BEQ, kerberos5)" into
        // "", "BEQ" and "kerberos5", and the case-insensitive match finds the last; a null value
        // is never Kerberos.
        return authenticationServices != null && Arrays.stream(authenticationServices.split("[(),\\s]+")).anyMatch(service -> "KERBEROS5".equalsIgnoreCase(service));
    }    
}

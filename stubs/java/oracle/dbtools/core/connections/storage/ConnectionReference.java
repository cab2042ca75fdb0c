/*
 * Its name is the definition's dbtools name property.
 */
package oracle.dbtools.core.connections.storage;

/**
 * Stand-in for the host's reference to a stored connection.
 */
public class ConnectionReference {
    private final ConnectionDefinition definition;

    ConnectionReference(ConnectionDefinition definition) {
        this.definition = definition;
    }

    public String getConnectionName() {
        return definition.getDbtoolsProperties().getProperty("name");
    }

    public ConnectionDefinition getConnectionDefinition() {
        return definition;
    }
}

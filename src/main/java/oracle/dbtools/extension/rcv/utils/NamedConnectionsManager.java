/*
 * Looks up a saved connection by name: each directory that ConnectionStorage lists is loaded as a
 * reference in list order, and the definition of the first reference with that name is returned,
 * or an empty Optional when none matches.
 */
package oracle.dbtools.extension.rcv.utils;

import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionReference;
import oracle.dbtools.core.connections.storage.ConnectionStorage;

/**
 * The host's named connections.
 */
public class NamedConnectionsManager {

    /** The first stored connection with that name. */
    public static Optional<ConnectionDefinition> getConnectionDefinition(String name) {
        ConnectionStorage storage = ConnectionStorage.instance();
        // Objects.equals lets a null name match only a reference whose name is also null; the
        // stream is lazy, so loading stops at the first match.
        return storage.listConnectionDirectories().stream()
                .map(storage::loadConnectionReference)
                .filter(reference -> Objects.equals(reference.getConnectionName(), name))
                .findFirst()
                .map(ConnectionReference::getConnectionDefinition);
    }
}

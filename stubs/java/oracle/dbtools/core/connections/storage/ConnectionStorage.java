package oracle.dbtools.core.connections.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the host's store of named connections: one folder a connection under
 * ~/.dbtools/connections, holding dbtools.properties (name, userName, password, url) and,
 * optionally, ojdbc.properties (driver properties).
 */
public class ConnectionStorage {
    private final Path directory;

    private ConnectionStorage(Path directory) {
        this.directory = directory;
    }

    public static ConnectionStorage instance() {
        return new ConnectionStorage(Path.of(System.getProperty("user.home"), ".dbtools", "connections"));
    }

    public List<Path> listConnectionDirectories() {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ConnectionReference loadConnectionReference(Path connectionDirectory) {
        return new ConnectionReference(new ConnectionDefinition(connectionDirectory));
    }
}

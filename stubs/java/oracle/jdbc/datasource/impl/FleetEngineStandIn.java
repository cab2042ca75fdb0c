/*
 * connect returns a proxy Connection whose prepareCall finds the procedure name and returns a
 * proxy CallableStatement. Its setters fill an array ordered by that procedure's PARAMETERS list,
 * and execute runs serve, which rewrites the properties files and puts OUT values into the same
 * slots. The getters then read those slots back by 1-based index or by name.
 */
package oracle.jdbc.datasource.impl;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the backup service's fleet engine, the server that commands the agents: a
 * connection that serves the dbms_ra_cmd_engine calls init, configure and action_status, with
 * IN and OUT parameters by index or by name. Its state is kept in $RCV_ENGINE_HOME:
 * registered/&lt;DB&gt; marks a registered database, agents.properties the agent ids,
 * &lt;DB&gt;.properties the configured values and actions.properties the action statuses.
 */
final class FleetEngineStandIn {
    private static final int DATABASE_NOT_REGISTERED = 5;

    private static final int FAIL = 100;

    private static final int SUCCESS = 200;

    private static final Pattern CALL = Pattern.compile("dbms_ra_cmd_engine\\.(\\w+)\\(");

    private static final Map<String, List<String>> PARAMETERS = Map.of(
            "init", List.of("db_unique_name", "instance_id", "O_AGENT_ID", "O_STATUS_CODE", "O_STATUS_MESSAGE"),
            "configure", List.of("agent_id", "name", "value", "O_STATUS_CODE"),
            "action_status", List.of("agent_id", "action_id", "status", "O_STATUS_CODE", "O_STATUS_MESSAGE"));

    private final Path home = Path.of(System.getenv("RCV_ENGINE_HOME"));

    private FleetEngineStandIn() {
    }

    static Connection connect() {
        FleetEngineStandIn engine = new FleetEngineStandIn();
        // Other Connection methods do nothing here, so close() leaves isClosed() false, unlike
        // JDBC, where isClosed() is true after close().
        return proxy(Connection.class, (connection, method, args) -> switch (method.getName()) {
            case "prepareCall" -> engine.prepareCall((String) args[0]);
            case "isClosed" -> false;
            default -> null;
        });
    }

    private CallableStatement prepareCall(String sql) throws SQLException {
        Matcher matcher = CALL.matcher(sql);
        if (!matcher.find() || !PARAMETERS.containsKey(matcher.group(1))) {
            throw new SQLException("ORA-06550: unknown call " + sql);
        }
        String procedure = matcher.group(1);
        List<String> names = PARAMETERS.get(procedure);
        Object[] values = new Object[names.size()];
        boolean[] wasNull = {false};
        return proxy(CallableStatement.class, (statement, method, args) -> {
            switch (method.getName()) {
                case "setInt":
                case "setString":
                case "setObject":
                    values[index(names, args[0])] = args[1];
                    return null;
                case "execute":
                    serve(procedure, values);
                    return false;
                case "getInt":
                case "getString":
                    Object value = values[index(names, args[0])];
                    wasNull[0] = value == null;
                    if (method.getName().equals("getString")) {
                        return value == null ? null : value.toString();
                    }
                    return value == null ? 0 : ((Number) value).intValue();
                case "wasNull":
                    return wasNull[0];
                default:
                    // registerOutParameter is ignored here, unlike a JDBC driver, where OUT
                    // parameters are registered before execute.
                    return null;
            }
        });
    }

    /** A 1-based index or a parameter name. */
    private static int index(List<String> names, Object parameter) throws SQLException {
        if (parameter instanceof Integer) {
            return (Integer) parameter - 1;
        }
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase((String) parameter)) {
                return i;
            }
        }
        throw new SQLException("ORA-06550: unknown parameter " + parameter);
    }

    private void serve(String procedure, Object[] values) throws SQLException {
        try {
            Properties agents = load("agents.properties");
            if (procedure.equals("init")) {
                String db = (String) values[0];
                if (!Files.exists(home.resolve("registered").resolve(db))) {
                    values[2] = null;
                    values[3] = DATABASE_NOT_REGISTERED;
                    values[4] = "Database " + db + " is not registered";
                    return;
                }
                String key = db + "/" + values[1];
                if (agents.getProperty(key) == null) {
                    agents.setProperty(key, String.valueOf(agents.size() + 1));
                    store(agents, "agents.properties");
                }
                values[2] = Integer.valueOf(agents.getProperty(key));
                values[3] = SUCCESS;
                values[4] = "SUCCESS";
            } else if (procedure.equals("configure")) {
                String db = databaseOfAgent(agents, values[0]);
                if (db == null) {
                    values[3] = FAIL;
                    return;
                }
                Properties configuration = load(db + ".properties");
                configuration.setProperty((String) values[1], (String) values[2]);
                store(configuration, db + ".properties");
                values[3] = SUCCESS;
            } else {
                Properties actions = load("actions.properties");
                actions.setProperty(values[0] + "/" + values[1], String.valueOf(values[2]));
                store(actions, "actions.properties");
                values[3] = SUCCESS;
                values[4] = "SUCCESS";
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    private static String databaseOfAgent(Properties agents, Object agentId) {
        for (String key : agents.stringPropertyNames()) {
            if (agents.getProperty(key).equals(String.valueOf(agentId))) {
                return key.substring(0, key.lastIndexOf('/'));
            }
        }
        return null;
    }

    private Properties load(String fileName) throws IOException {
        Properties properties = new Properties();
        Path file = home.resolve(fileName);
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    private void store(Properties properties, String fileName) throws IOException {
        Files.createDirectories(home);
        try (Writer writer = Files.newBufferedWriter(home.resolve(fileName))) {
            properties.store(writer, "Stand-in fleet engine");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}

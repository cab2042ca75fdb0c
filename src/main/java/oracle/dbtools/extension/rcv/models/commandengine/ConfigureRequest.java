/*
 * Prepares one call of the fleet engine's configure procedure and reads back only its status code.
 * The agent id, setting name and value are bound when the request is constructed. The Builder
 * gathers the arguments, and build opens the statement on the given connection. The caller then
 * runs execute and, because the base class is AutoCloseable, closes the request.
 */
package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.utils.FleetEngine;

/**
 * configure(agent_id, name, value, O_STATUS_CODE): sets one configuration value. The engine
 * gives no message.
 */
public class ConfigureRequest extends FleetEngineRequest<Void> {
    /**
     * Kept only for the log line in execute.
     */
    private final String name;

    private ConfigureRequest(Builder builder) throws SQLException {
        // prepareCall runs before any binding, so a SQL failure here surfaces from build as
        // SQLException.
        super(builder.dbUniqueName, builder.conn.prepareCall(call(FleetEngine.CONFIGURE)), builder.logger);
        this.name = builder.name;
        CallableStatement statement = getCallableStatement();
        statement.setInt(1, builder.agentId);
        statement.setString(2, builder.name);
        statement.setString(3, builder.value);
        // Position 4 is the only output registered; the procedure returns no message to read.
        statement.registerOutParameter(4, Types.INTEGER);
    }

    @Override
    public FleetEngineResponse<Void> execute() throws SQLException {
        getLogger().fine("configure " + name + " of " + getDbUniqueName());
        CallableStatement statement = getCallableStatement();
        statement.execute();
        // Message and data are null; the status code becomes a Status, and a code that no constant
        // has becomes FAIL.
        return new FleetEngineResponse<>(statement.getInt(4), null, null);
    }

    public static class Builder {
        private final Connection conn;

        private final String dbUniqueName;

        private final int agentId;

        private final String name;

        private final String value;

        private final Logger logger;

        public Builder(Connection conn, String dbUniqueName, int agentId, String name, String value, Logger logger) {
            this.conn = conn;
            this.dbUniqueName = dbUniqueName;
            this.agentId = agentId;
            this.name = name;
            this.value = value;
            this.logger = logger;
        }

        /**
         * May throw SQLException from prepareCall or from parameter binding.
         */
        public ConfigureRequest build() throws SQLException {
            return new ConfigureRequest(this);
        }
    }
}

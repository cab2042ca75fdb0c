/*
 * Asks the fleet engine's init procedure for the agent id of one instance of a database. The db
 * unique name and instance id are bound at construction, and three outputs are registered: agent
 * id, status code and status message. execute runs the call and packs these outputs into a
 * FleetEngineResponse whose data is the agent id.
 */
package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.utils.FleetEngine;

/**
 * init(db_unique_name, instance_id, O_AGENT_ID, O_STATUS_CODE, O_STATUS_MESSAGE): the agent id of
 * one instance of the database.
 */
public class InitRequest extends FleetEngineRequest<Integer> {

    private InitRequest(Builder builder) throws SQLException {
        // The db unique name serves both as the base class's logged name and as the first bound
        // input.
        super(builder.dbUniqueName, builder.conn.prepareCall(call(FleetEngine.INIT)), builder.logger);
        CallableStatement statement = getCallableStatement();
        statement.setString(1, builder.dbUniqueName);
        statement.setInt(2, builder.instanceId);
        // Outputs must be registered before execute; positions 3 to 5 are read back by number
        // below.
        statement.registerOutParameter(3, Types.INTEGER);
        statement.registerOutParameter(4, Types.INTEGER);
        statement.registerOutParameter(5, Types.VARCHAR);
    }

    /** The data is the agent id, or null when the engine gives none. */
    @Override
    public FleetEngineResponse<Integer> execute() throws SQLException {
        getLogger().fine("init " + getDbUniqueName());
        CallableStatement statement = getCallableStatement();
        statement.execute();
        // getInt gives 0 for SQL NULL, so wasNull, called right after it, tells a real 0 from no
        // id.
        int agentId = statement.getInt(3);
        Integer data = statement.wasNull() ? null : agentId;
        // Positions 4 and 5 are read only after wasNull, because wasNull refers to the last value
        // read.
        return new FleetEngineResponse<>(statement.getInt(4), statement.getString(5), data);
    }

    public static class Builder {
        private final Connection conn;

        private final String dbUniqueName;

        private final int instanceId;

        private final Logger logger;

        public Builder(Connection conn, String dbUniqueName, int instanceId, Logger logger) {
            this.conn = conn;
            this.dbUniqueName = dbUniqueName;
            this.instanceId = instanceId;
            this.logger = logger;
        }

        /**
         * May throw SQLException from prepareCall or from parameter binding.
         */
        public InitRequest build() throws SQLException {
            return new InitRequest(this);
        }
    }
}

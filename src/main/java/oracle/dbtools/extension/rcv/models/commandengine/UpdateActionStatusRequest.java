/*
 * Reports an action's status to the fleet engine's action_status procedure. Unlike the other
 * requests shown, it binds parameters by name. It also hands the reading of results to
 * FleetEngine.updateActionStatus, which receives the whole request and reaches the bound statement
 * through getCallableStatement.
 */
package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.utils.FleetEngine;

/**
 * action_status(agent_id, action_id, status, O_STATUS_CODE, O_STATUS_MESSAGE): reports the status
 * of an action. Parameters are bound by name, as FleetEngine.updateActionStatus reads them.
 */
public class UpdateActionStatusRequest extends FleetEngineRequest<Void> {

    private UpdateActionStatusRequest(Builder builder) throws SQLException {
        super(builder.dbUniqueName, builder.conn.prepareCall(call(FleetEngine.UPDATE_ACTION_STATUS)), builder.logger);
        CallableStatement statement = getCallableStatement();
        // The names must match the parameter names of the procedure that
        // FleetEngine.UPDATE_ACTION_STATUS calls.
        statement.setInt("agent_id", builder.agentId);
        statement.setInt("action_id", builder.actionId);
        statement.setString("status", builder.status);
        // Registered by name, so FleetEngine.updateActionStatus must fetch the outputs by these
        // same names.
        statement.registerOutParameter("O_STATUS_CODE", Types.INTEGER);
        statement.registerOutParameter("O_STATUS_MESSAGE", Types.VARCHAR);
    }

    @Override
    @SuppressWarnings("unchecked")
    public FleetEngineResponse<Void> execute() throws SQLException {
        getLogger().fine("action_status of " + getDbUniqueName());
        return FleetEngine.updateActionStatus(this);
    }

    public static class Builder {
        private final Connection conn;

        private final String dbUniqueName;

        private final int agentId;

        private final int actionId;

        private final String status;

        private final Logger logger;

        /**
         * status is text passed to the procedure as given.
         */
        public Builder(Connection conn, String dbUniqueName, int agentId, int actionId, String status, Logger logger) {
            this.conn = conn;
            this.dbUniqueName = dbUniqueName;
            this.agentId = agentId;
            this.actionId = actionId;
            this.status = status;
            this.logger = logger;
        }

        public UpdateActionStatusRequest build() throws SQLException {
            return new UpdateActionStatusRequest(this);
        }
    }
}

package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * One call of the fleet engine's dbms_ra_cmd_engine package, with its parameters bound, that can
 * be executed again.
 */
public abstract class FleetEngineRequest<R> implements AutoCloseable {
    private final String dbUniqueName;

    private final CallableStatement callableStatement;

    private final Logger logger;

    protected FleetEngineRequest(String dbUniqueName, CallableStatement callableStatement, Logger logger) {
        this.dbUniqueName = dbUniqueName;
        this.callableStatement = callableStatement;
        this.logger = logger;
    }

    /** JDBC's escape form of a call text such as FleetEngine.INIT. */
    protected static String call(String callText) {
        return "{call " + callText + "}";
    }

    public abstract FleetEngineResponse<R> execute() throws SQLException;

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    public CallableStatement getCallableStatement() {
        return callableStatement;
    }

    protected Logger getLogger() {
        return logger;
    }

    @Override
    public void close() throws SQLException {
        callableStatement.close();
    }
}

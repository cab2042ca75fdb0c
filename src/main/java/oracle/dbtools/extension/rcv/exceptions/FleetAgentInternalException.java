package oracle.dbtools.extension.rcv.exceptions;

/**
 * An unexpected failure inside the agent, such as a failed database call.
 */
public class FleetAgentInternalException extends RuntimeException {
    public FleetAgentInternalException(String message, Throwable cause) {
        super(message, cause);
    }
}

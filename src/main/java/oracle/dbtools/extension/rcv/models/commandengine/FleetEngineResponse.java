/*
 * Wraps what a fleet engine call returns. The integer status code becomes a Status constant at
 * construction. The response also carries an optional message and typed data, such as the agent id
 * from InitRequest.
 */
package oracle.dbtools.extension.rcv.models.commandengine;

import java.util.Arrays;

import oracle.dbtools.extension.rcv.utils.FleetEngine;

/**
 * The fleet engine's answer to a request: status code, message and the call's data.
 */
public class FleetEngineResponse<T> {

    /**
     * Three codes come from FleetEngine constants and two are literal values.
     */
    public enum Status {
        SUCCESS(FleetEngine.SUCCESS),
        FAIL(FleetEngine.FAIL),
        FAIL_DATABASE_NOT_REGISTERED(FleetEngine.DATABASE_NOT_REGISTERED),
        FAIL_DATABASE_NOT_CONFIGURED(6),
        FAIL_INCORRECT_ACTION_ID(7);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        /** An unknown code is FAIL. */
        static Status of(int code) {
            // Returns the first constant whose code matches, so if two constants shared a code the
            // one declared earlier would win.
            return Arrays.stream(values()).filter(status -> status.code == code).findFirst().orElse(FAIL);
        }
    }

    private final Status status;

    private final String message;

    private final T data;

    public FleetEngineResponse(int statusCode, String message, T data) {
        // The raw code is not kept, so two different unknown codes cannot be told apart
        // afterwards.
        this.status = Status.of(statusCode);
        this.message = message;
        this.data = data;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}

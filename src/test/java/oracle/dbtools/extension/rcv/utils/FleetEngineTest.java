/*
 * Tests FleetEngine.retry with requests that replay a fixed list of status codes instead of
 * contacting the engine. Each request counts its executions to show how many attempts retry made.
 * The cases cover retried codes, DATABASE_NOT_REGISTERED (which triggers registration before the
 * next attempt) and a code that stops at once.
 */
package oracle.dbtools.extension.rcv.utils;

import static oracle.dbtools.extension.rcv.RcvTestSupport.ENGINE_HOME;
import static oracle.dbtools.extension.rcv.RcvTestSupport.freshDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineRequest;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineResponse;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineResponse.Status;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

class FleetEngineTest {

    /** Answers each execution with the next status code. */
    private static final class ScriptedRequest extends FleetEngineRequest<Integer> {
        /**
         * Reading past the list makes next throw NoSuchElementException, so each list must hold at
         * least as many codes as the attempts expected.
         */
        private final Iterator<Integer> codes;

        private int executions;

        ScriptedRequest(String db, Integer... codes) {
            // Only the database name is given; the other request values are null because execute
            // is overridden.
            super(db, null, null);
            this.codes = List.of(codes).iterator();
        }

        @Override
        public FleetEngineResponse<Integer> execute() {
            executions++;
            return new FleetEngineResponse<>(codes.next(), null, 1);
        }
    }

    private static Status retry(int maxErrorCount, ScriptedRequest request) throws Exception {
        WorkflowLogger logger = new WorkflowLogger(RCVCommand.SubCommand.CONFIGURE_RMAN);
        FleetEngineResponse<Integer> response = FleetEngine.retry(maxErrorCount, request, logger);
        return response.getStatus();
    }

    @Test
    void notConfiguredAndIncorrectActionIdAreRetried() throws Exception {
        // Two failing codes are followed by SUCCESS, with three attempts allowed, so retry must
        // reach SUCCESS on the third execution.
        ScriptedRequest request = new ScriptedRequest("FE", 6, 7, FleetEngine.SUCCESS);
        assertEquals(Status.SUCCESS, retry(3, request));
        assertEquals(3, request.executions);

        // With only two attempts the list never reaches SUCCESS, and the expected status is
        // FAIL_DATABASE_NOT_CONFIGURED.
        ScriptedRequest exhausted = new ScriptedRequest("FE", 6, 6, FleetEngine.SUCCESS);
        assertEquals(Status.FAIL_DATABASE_NOT_CONFIGURED, retry(2, exhausted));
    }

    @Test
    void notRegisteredRegistersThenRetries() throws Exception {
        // Registration reads the agent folder, so the folder is reset and given a SID and alias.
        Files.writeString(freshDatabase("FE_REG").resolve("agent.properties"), "oracle_sid=FE_REG\ncredential_alias=cat\n");
        ScriptedRequest request = new ScriptedRequest("FE_REG", FleetEngine.DATABASE_NOT_REGISTERED, FleetEngine.SUCCESS);
        assertEquals(Status.SUCCESS, retry(2, request));
        // The marker file shows that registration ran before the execution that returned SUCCESS.
        assertTrue(Files.exists(ENGINE_HOME.resolve("registered/FE_REG")));
    }

    @Test
    void anyOtherFailureStops() throws Exception {
        // 42 is not among the codes retried, so one execution is expected even though three are
        // allowed.
        ScriptedRequest request = new ScriptedRequest("FE", 42, FleetEngine.SUCCESS);
        assertEquals(Status.FAIL, retry(3, request));
        assertEquals(1, request.executions);
    }
}

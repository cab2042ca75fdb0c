package oracle.dbtools.extension.rcv.models.systemcommands;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs an operating-system command with its output and error merged.
 */
public class SystemCommand {
    private final Map<String, String> environment = new HashMap<>();

    /** A null value leaves the variable as the process inherits it. */
    public SystemCommand setEnvironmentVariable(String name, String value) {
        if (value != null) {
            environment.put(name, value);
        }
        return this;
    }

    /**
     * Waits for the command to end. A command that cannot start gives return code -1 with the
     * reason as its output.
     */
    public ExecutionResult run(String... command) {
        ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(true);
        processBuilder.environment().putAll(environment);
        try {
            Process process = processBuilder.start();
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes());
            return new ExecutionResult(process.waitFor(), output);
        } catch (IOException e) {
            return new ExecutionResult(-1, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ExecutionResult(-1, e.getMessage());
        }
    }

    public static class ExecutionResult {
        private final int returnCode;

        private final String output;

        public ExecutionResult(int returnCode, String output) {
            this.returnCode = returnCode;
            this.output = output;
        }

        public int getReturnCode() {
            return returnCode;
        }

        public String getOutput() {
            return output;
        }
    }
}

/*
 * Builds the rman command line from a Builder and runs it as a child process through
 * SystemCommand, returning its exit code and output. The Builder holds the connect strings,
 * command file, substitution values, environment overrides and log options. execute reads them in
 * a fixed order, so the arguments come out as target, catalog, cmdfile, using, log. Parts left
 * null are left out of the command line, and a null environment value leaves the inherited
 * variable unchanged.
 */
package oracle.dbtools.extension.rcv.models.systemcommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.ConnectString;
import oracle.dbtools.extension.rcv.models.RMANScript;

/**
 * Runs $ORACLE_HOME/bin/rman on a command file:
 * rman [target T] [catalog C] cmdfile F [using a1 a2 ...] [log L [append]].
 */
public class RMANCommand extends SystemCommand {
    private final Builder builder;

    private RMANCommand(Builder builder) {
        this.builder = builder;
    }

    public ExecutionResult execute() {
        // A null oracleHome falls back to $ORACLE_HOME only for finding the binary; the child's
        // ORACLE_HOME is then left as inherited.
        String oracleHome = builder.oracleHome != null ? builder.oracleHome : RCVCommandBase.getOracleHome();
        List<String> command = new ArrayList<>(List.of(oracleHome + "/bin/rman"));
        if (builder.target != null) {
            // ConnectString.toString gives RMAN's form, such as / or /@descriptor as sysbackup,
            // passed as a single argument.
            command.addAll(List.of("target", builder.target.toString()));
        }
        if (builder.catalog != null) {
            command.addAll(List.of("catalog", builder.catalog.toString()));
        }
        // script is required: execute calls getFileName on it without a null check.
        command.addAll(List.of("cmdfile", builder.script.getFileName()));
        if (!builder.args.isEmpty()) {
            // The values are passed in key order, so "1", "2", "3" fill &1, &2, &3.
            command.add("using");
            // TreeMap orders keys as strings, so keys 1, 2 and 10 pass their values in the order
            // 1, 10, 2.
            command.addAll(new TreeMap<>(builder.args).values());
        }
        if (builder.logFile != null) {
            command.addAll(List.of("log", builder.logFile));
            // append has effect only together with a log file.
            if (builder.append) {
                command.add("append");
            }
        }
        // setEnvironmentVariable skips null values, so each unset override leaves the child with
        // this process's value.
        setEnvironmentVariable("ORACLE_SID", builder.oracleSid);
        setEnvironmentVariable("ORACLE_HOME", builder.oracleHome);
        setEnvironmentVariable("TNS_ADMIN", builder.tnsAdmin);
        if (builder.logger != null) {
            // The whole command line, connect strings included, is logged at FINE.
            builder.logger.fine("Running " + String.join(" ", command));
        }
        // run merges stderr into the output and returns code -1 when rman cannot start.
        ExecutionResult result = run(command.toArray(String[]::new));
        if (builder.logger != null) {
            builder.logger.fine("RMAN returned " + result.getReturnCode() + System.lineSeparator() + result.getOutput());
        }
        return result;
    }

    public static class Builder {
        private final ConnectString target;

        private final ConnectString catalog;

        private final RMANScript script;

        /**
         * Empty by default, so no using clause is added.
         */
        private Map<String, String> args = Map.of();

        private String tnsAdmin;

        private String oracleSid;

        private String oracleHome;

        private Logger logger;

        private String logFile;

        private boolean append;

        /** A null target or catalog is left off the command line. */
        public Builder(ConnectString target, ConnectString catalog, RMANScript script) {
            this.target = target;
            this.catalog = catalog;
            this.script = script;
        }

        public Builder args(Map<String, String> args) {
            this.args = args;
            return this;
        }

        public Builder tnsAdmin(String tnsAdmin) {
            this.tnsAdmin = tnsAdmin;
            return this;
        }

        public Builder oracleSid(String oracleSid) {
            this.oracleSid = oracleSid;
            return this;
        }

        public Builder oracleHome(String oracleHome) {
            this.oracleHome = oracleHome;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /** Without a log file RMAN's output is in the execution result. */
        public Builder logFile(String logFile) {
            this.logFile = logFile;
            return this;
        }

        public Builder append(boolean append) {
            this.append = append;
            return this;
        }

        public RMANCommand build() {
            return new RMANCommand(this);
        }
    }
}

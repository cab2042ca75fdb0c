/*
 * Dispatches an rcv command from the host's script runner. It checks the first word, matches the
 * second word to a sub-command without regard to case, and parses the remaining words as options.
 * It then checks that a connection is present when the chosen workflow needs one, and builds and
 * runs that workflow. A runtime failure after the first-word check is logged at SEVERE rather than
 * thrown, and the method still returns true.
 */
package oracle.dbtools.extension.rcv.commands;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.workflows.ConfigureRMAN;
import oracle.dbtools.extension.rcv.workflows.ShowTask;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * The rcv command that the host calls: rcv &lt;sub-command&gt; &lt;options&gt;.
 */
public class RCVCommand extends RCVCommandBase {

    public enum SubCommand {
        CONFIGURE_RMAN,
        SHOW_TASK
    }

    /**
     * Returns false when the words are not an rcv command. Any failure of the sub-command is
     * printed through the shared logger.
     */
    public boolean handleEvent(Connection conn, ScriptRunnerContext context, List<String> words) {
        // Any other first word returns false before anything is parsed; RCV and rcv both count.
        if (words.isEmpty() || !"rcv".equalsIgnoreCase(words.get(0))) {
            return false;
        }
        try {
            // With only "rcv" typed the name is empty, which matches no constant and so ends in
            // the usage message.
            String name = words.size() < 2 ? "" : words.get(1);
            // Matches the enum constant's name, so the user types the underscore, as in
            // configure_rman or SHOW_TASK.
            SubCommand subCommand = Arrays.stream(SubCommand.values())
                    .filter(value -> value.name().equalsIgnoreCase(name))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(RcvMessages.format("RCV_USAGE")));
            // Reached only when there are at least two words, since an empty name has already
            // thrown, so subList(2, size) is at worst empty.
            ParsedCommand command = new ParsedCommand(words.subList(2, words.size()), RCVOptions.Options.values());
            // Both switches cover every SubCommand constant, so a new constant needs a case here
            // and in the builder switch below.
            boolean requiresConnection = switch (subCommand) {
                case CONFIGURE_RMAN -> ConfigureRMAN.REQUIRES_CONNECTION;
                case SHOW_TASK -> ShowTask.REQUIRES_CONNECTION;
            };
            // Checked before any builder is made, so a workflow that needs a connection never
            // starts with a null one.
            if (requiresConnection && conn == null) {
                throw new IllegalStateException(RcvMessages.format("RCV_REQUIRES_CONNECTION", name));
            }
            Workflow.Builder<?> builder = switch (subCommand) {
                case CONFIGURE_RMAN -> new ConfigureRMAN.Builder(command, conn, context);
                case SHOW_TASK -> new ShowTask.Builder(command, conn, context);
            };
            builder.build().run();
        } catch (RuntimeException e) {
            // An exception without a message is logged by its toString, so the log line is never
            // just "null".
            getLogger().log(Level.SEVERE, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return true;
    }
}

package oracle.dbtools.raptor.newscriptrunner;

import java.util.Arrays;

import oracle.dbtools.extension.rcv.commands.RCVCommand;

/**
 * Stand-in for the SQL command-line host that loads the extension: hands the typed words to the
 * extension's command, with no database connection.
 */
public class HostMain {
    public static void main(String[] args) {
        if (!new RCVCommand().handleEvent(null, new ScriptRunnerContext(), Arrays.asList(args))) {
            System.err.println("Unknown command: " + String.join(" ", args));
            System.exit(1);
        }
    }
}

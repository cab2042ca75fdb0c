package oracle.dbtools.raptor.newscriptrunner;

/**
 * Stand-in for the host's script runner context: only the interrupt flag that the host sets when
 * the user cancels a running command.
 */
public class ScriptRunnerContext {
    private volatile boolean interrupted;

    public boolean shouldInterrupt() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }
}

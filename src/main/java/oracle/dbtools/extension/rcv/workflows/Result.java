/*
 * Unchecked exception carrying the text the user sees when a workflow fails. The private
 * constructor leaves the static factories as the only way to make one. Option and server-response
 * failures take a ready message, while the rest format an RcvMessages key with paths, return codes
 * or connection details.
 */
package oracle.dbtools.extension.rcv.workflows;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;

/**
 * A failure of a workflow whose message is shown to the user as it is.
 */
public class Result extends RuntimeException {

    private Result(String message, Throwable cause) {
        super(message, cause);
    }

    public static Result missingOptionException(String message) {
        return new Result(message, null);
    }

    public static Result invalidOptionException(String message) {
        return new Result(message, null);
    }

    public static Result fengServerResponseException(String message) {
        return new Result(message, null);
    }

    public static Result fileReadError(String path, Exception e) {
        // The cause is kept so that logException can write its stack trace to the log file; its
        // message also goes into the user's text.
        return new Result(RcvMessages.format("FILE_READ_ERROR", path, e.getMessage()), e);
    }

    public static Result registerDbError(SystemCommand.ExecutionResult result, String logFile) {
        // Only the return code and the log file name go into the message, which points the user to
        // that file instead of repeating its content.
        return new Result(RcvMessages.format("REGISTER_DB_ERROR", result.getReturnCode(), logFile), null);
    }

    public static Result rmanBackupCfError(SystemCommand.ExecutionResult result, String logFile) {
        return new Result(RcvMessages.format("RMAN_BACKUP_CF_ERROR", result.getReturnCode(), logFile), null);
    }

    public static Result fengDatabaseConnectionException(String alias, String tnsAdmin, String walletLocation, Exception e) {
        return new Result(RcvMessages.format("FENG_DATABASE_CONNECTION_ERROR", alias, tnsAdmin, walletLocation, e.getMessage()), e);
    }
}

/*
 * Writes RMAN command files into a scripts folder, creating the folder when needed, and returns an
 * RMANScript holding each file's path. The register script is a single command. Each backup script
 * wraps its command in a run block that first allocates the SBT channel, so the three backups
 * share one channel line and differ only in the backup command.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.extension.rcv.models.RMANScript;

/**
 * Writes the RMAN command files into a scripts folder. In the backup scripts &amp;1, &amp;2 and
 * &amp;3 are the SBT library, the wallet location and the credential alias.
 */
public class ScriptFactory {
    /**
     * Both literals join into one RMAN statement ending in a semicolon, and the placeholders stay
     * as written in the file.
     */
    private static final String SBT_CHANNEL = "allocate channel c1 device type sbt parms "
            + "'SBT_LIBRARY=&1, ENV=(RA_WALLET=location=file:&2 credential_alias=&3)';";

    public static RMANScript generateRegisterDatabaseScript(String scriptsDirectory) {
        return write(scriptsDirectory, "register_database.rman", "register database;\n");
    }

    public static RMANScript generateArchivedRedoLogsBackupScript(String scriptsDirectory) {
        return writeSbtBackup(scriptsDirectory, "backup_archivelog.rman", "backup archivelog all not backed up;");
    }

    public static RMANScript generateSpfileBackupScript(String scriptsDirectory) {
        return writeSbtBackup(scriptsDirectory, "backup_spfile.rman", "backup spfile;");
    }

    public static RMANScript generateControlFileBackupScript(String scriptsDirectory) {
        return writeSbtBackup(scriptsDirectory, "backup_controlfile.rman", "backup current controlfile;");
    }

    private static RMANScript writeSbtBackup(String scriptsDirectory, String fileName, String backup) {
        // For backup_spfile.rman the content is "run {", the indented channel line, "  backup
        // spfile;" and "}", each ending in a newline.
        return write(scriptsDirectory, fileName, "run {\n  " + SBT_CHANNEL + "\n  " + backup + "\n}\n");
    }

    private static RMANScript write(String scriptsDirectory, String fileName, String content) {
        try {
            // createDirectories succeeds when the folder already exists, and writeString with no
            // options replaces any earlier file of that name.
            Path script = Files.createDirectories(Path.of(scriptsDirectory)).resolve(fileName);
            Files.writeString(script, content);
            return new RMANScript(script.toString());
        } catch (IOException e) {
            // Wrapped so the public generators need no throws clause; the original exception stays
            // as the cause.
            throw new UncheckedIOException(e);
        }
    }
}

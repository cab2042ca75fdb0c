/*
 * Finds the tnsnames.ora file for a database and reads and writes its entries. The directory is
 * found in this order: the TNS_ADMIN that Clusterware reports through `srvctl getenv database`,
 * the oracle.net.tns_admin system property, the TNS_ADMIN environment variable, and finally the
 * network/admin folder under the database Oracle home. The srvctl lookup runs from the Grid home
 * when there is one, and on a PRCD-1229 error it is retried once from the home named in the
 * message. Its output is scanned for a TNS_ADMIN= line. The writers put one "NAME = descriptor"
 * line per entry into the output file.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.tns.TNSNames;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;

public class TnsnamesHelper {

  /**
   * The stream is closed by try-with-resources once TNSNames.read returns, so the returned object
   * must not depend on the stream staying open.
   */
  public static TNSNames getTnsNames(String fileName) throws IOException {
    try (InputStream primaryTnsReader = new FileInputStream(fileName)) {
      return TNSNames.read(primaryTnsReader);
    }
  }

  /**
   * Resolves the default tnsnames.ora file for the database, so srvctl may run on every call. An
   * IOException from reading the file is rethrown unchecked, with its message prefixed by "Get
   * tnsnames: ".
   */
  public static String getTnsNamesEntry(String dbUniqueName, String alias) {
    String defaultTnsFile = getDefaultTnsnamesFile(dbUniqueName);
    try {
      TNSNames tnsNames = getTnsNames(defaultTnsFile);
      TNSEntry tnsEntry = tnsNames.getTNSEntry(alias);
      return tnsEntry.getConnectionDescriptor();
    }
    catch (IOException e) {
      throw new RuntimeException("Get tnsnames: " + e.getMessage(), e);
    }
  }

  /**
   * Each step returns the first non-empty value it finds and logs which source it came from at
   * CONFIG level. An empty property or variable counts as unset.
   */
  public static String getDefaultTnsAdmin(String dbUniqueName) {
    Optional<String> crsTnsAdmin = getTnsAdminFromCrs(dbUniqueName);
    if (crsTnsAdmin.isPresent()) {
      RCVCommandBase.getLogger().log(Level.CONFIG, "TNS admin dir (CRS): " + crsTnsAdmin.get());
      return crsTnsAdmin.get();
    }

    String tnsAdminProperty = System.getProperty("oracle.net.tns_admin");
    if (tnsAdminProperty != null && !tnsAdminProperty.isEmpty()) {
      RCVCommandBase.getLogger().log(Level.CONFIG, "TNS admin dir (oracle.net.tns_admin): " + tnsAdminProperty);
      return tnsAdminProperty;
    }

    String tnsAdminEnvVar = System.getenv("TNS_ADMIN");
    if (tnsAdminEnvVar != null && !tnsAdminEnvVar.isEmpty()) {
      RCVCommandBase.getLogger().log(Level.CONFIG, "TNS admin dir (TNS_ADMIN): " + tnsAdminEnvVar);
      return tnsAdminEnvVar;
    }

    // Fallback to $ORACLE_HOME/network/admin
    String tnsAdminFromOH = String.join(File.separator, DatabaseConfig.getOracleHome(dbUniqueName), "network", "admin");

    RCVCommandBase.getLogger().log(Level.CONFIG, "TNS admin dir (tnsAdminFromOH): " + tnsAdminFromOH);
    return tnsAdminFromOH;
  }

  private static Optional<String> getTnsAdminFromCrs(String dbUniqueName) {
    // A Grid home, when present, wins over the database's own Oracle home. If neither yields a
    // non-empty path, the CRS step is skipped.
    String oracleHome = Utils.getGridHome().orElse(DatabaseConfig.getOracleHome(dbUniqueName));
    if (oracleHome == null || oracleHome.isEmpty()) {
      return Optional.empty();
    }

    return getTnsAdminFromCrs(dbUniqueName, oracleHome);
  }

  /**
   * A zero return code means the output is only searched for TNS_ADMIN. A non-zero code is only
   * retried when the output names a different home, so the same failing call is never repeated,
   * and at most one retry is made.
   */
  static Optional<String> getTnsAdminFromCrs(String dbUniqueName, String oracleHome) {
    Optional<SystemCommand.ExecutionResult> result = runSrvctlGetenv(oracleHome, dbUniqueName);
    if (result.isEmpty()) {
      return Optional.empty();
    }

    if (result.get().getReturnCode() == 0) {
      return parseTnsAdmin(result.get().getOutput());
    }

    Optional<String> suggestedHome = parseSuggestedOracleHome(result.get().getOutput());
    if (!suggestedHome.isEmpty() && !suggestedHome.get().equals(oracleHome)) {
      RCVCommandBase.getLogger().log(Level.FINE, "Retrying srvctl getenv with Oracle home suggested by PRCD-1229: " + suggestedHome.get());
      Optional<SystemCommand.ExecutionResult> retry = runSrvctlGetenv(suggestedHome.get(), dbUniqueName);
      return retry
              .filter(r -> r.getReturnCode() == 0)
              .flatMap(r -> parseTnsAdmin(r.getOutput()));
    }

    return Optional.empty();
  }


  private static Optional<SystemCommand.ExecutionResult> runSrvctlGetenv(String oracleHome, String dbUniqueName) {
    String srvctl = String.join(File.separator, oracleHome, "bin", "srvctl");
    // If the home has no bin/srvctl file, the result is empty and the caller falls through to the
    // next source instead of failing.
    if (!new File(srvctl).isFile()) {
      return Optional.empty();
    }

    // ORACLE_HOME is set for the child process to the home that srvctl is run from, so the retry
    // runs under the suggested home.
    return Optional.of(new SystemCommand()
            .setEnvironmentVariable("ORACLE_HOME", oracleHome)
            .run(srvctl, "getenv", "database", "-db", dbUniqueName));
  }

  static Optional<String> parseSuggestedOracleHome(String srvctlOutput) {
    if (srvctlOutput == null || !srvctlOutput.contains("PRCD-1229")) {
      return Optional.empty();
    }

    // Example: the line "...Instead run the program from /u01/app/home2." yields "/u01/app/home2"
    // once the trailing period is dropped and the text is trimmed.
    String marker = "Instead run the program from ";
    for (String line : srvctlOutput.split("\\R")) {
      int markerIndex = line.indexOf(marker);
      if (markerIndex >= 0) {
        String oracleHome = line.substring(markerIndex + marker.length()).trim();
        if (oracleHome.endsWith(".")) {
          oracleHome = oracleHome.substring(0, oracleHome.length() - 1).trim();
        }

        try {
          Path oracleHomePath = Paths.get(oracleHome);
          Path srvctlPath = oracleHomePath.resolve("bin").resolve("srvctl");
          // A candidate is accepted only if it is absolute and has bin/srvctl. Otherwise the loop
          // moves on to later lines, but a path that cannot be parsed ends the search with an
          // empty result.
          if (oracleHomePath.isAbsolute() && Files.isRegularFile(srvctlPath)) {
            return Optional.of(oracleHomePath.toString());
          }
        }
        catch (InvalidPathException e) {
          return Optional.empty();
        }
      }
    }

    return Optional.empty();
  }

  static Optional<String> parseTnsAdmin(String srvctlOutput) {
    if (srvctlOutput == null) {
      return Optional.empty();
    }

    // The first non-empty value wins. For example, "  TNS_ADMIN=/grid/net " gives "/grid/net",
    // while a bare "TNS_ADMIN=" line is skipped and the search goes on.
    for (String line : srvctlOutput.split("\\R")) {
      String trimmedLine = line.trim();
      if (trimmedLine.startsWith("TNS_ADMIN=")) {
        String tnsAdmin = trimmedLine.substring("TNS_ADMIN=".length()).trim();
        if (!tnsAdmin.isEmpty()) {
          return Optional.of(tnsAdmin);
        }
      }
    }

    return Optional.empty();
  }


  public static String getDefaultTnsnamesFile(String dbUniqueName) {
    String tnsAdmin = getDefaultTnsAdmin(dbUniqueName);
    return String.join(File.separator, tnsAdmin, "tnsnames.ora");
  }

  /**
   * The file is truncated and rewritten using the platform default charset, with entries in the
   * order nsNames() returns them and "\n" line ends.
   */
  public static void writeTnsNames(String outputFile, TNSNames tnsNames) throws IOException {
    try (
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            OutputStreamWriter output = new OutputStreamWriter(fileOutputStream)){
      for (String name : tnsNames.nsNames()) {
        output.write(name + " = " + tnsNames.getTNSEntry(name).getConnectionDescriptor() + "\n");
      }
    }
  }

  /**
   * Same output format, in the map's key iteration order. An IOException is rethrown unchecked
   * with the file name in the message.
   */
  public static void writeTnsNames(String outputFile, Map<String, TNSEntry> tnsEntriesMap) {
    try (
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            OutputStreamWriter output = new OutputStreamWriter(fileOutputStream)){
      for (String name : tnsEntriesMap.keySet()) {
        output.write(name + " = " + tnsEntriesMap.get(name).getConnectionDescriptor() + "\n");
      }
    }
    catch (IOException e) {
      throw new RuntimeException("Failed to update tnsnames " + outputFile, e);
    }
  }
}

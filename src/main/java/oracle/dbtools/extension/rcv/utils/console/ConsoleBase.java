/*
 * Thin static helpers that log plain messages through the shared RCV logger and normalize blank
 * strings.
 */
package oracle.dbtools.extension.rcv.utils.console;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;

public class ConsoleBase {
  /**
   * Taken from RCVCommandBase once, when the class is loaded.
   */
  private static Logger logger = RCVCommandBase.getLogger().getLogger();

  public static void logWithoutTs(String message) {
    logWithoutTs(Level.INFO, message);
  }

  public static void logWithoutTs(Level level, String message) {
    logger.log(level, message);
  }

  public static void lineSpacer() {
    lineSpacer(1);
  }

  /**
   * Each line is logged as an empty INFO message. Zero or a negative count logs nothing.
   */
  public static void lineSpacer(int lines) {
    for (int i = 0; i < lines; i++) {
      logWithoutTs("");
    }
  }

  public static String normalize(String value) {
    // Example: "  abc " becomes "abc", while null, "" and "   " all become null.
    return isBlank(value) ? null : value.trim();
  }

  public static boolean isBlank(String value) {
    return (value == null || value.isBlank());
  }

}

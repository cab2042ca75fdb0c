/*
 * Helpers for timestamps and random suffixes; every call shares one SecureRandom.
 */
package oracle.dbtools.extension.rcv.utils;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Utils {
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The current local time, e.g. "20261216T143000". */
    public static String getDateAsString() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
    }

    /** Lower-case letters and digits. */
    public static String generateRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 36 in CHARACTERS, so 3 characters give
            // 46656 possible strings. A length of 0 gives an empty string, and a negative length
            // makes the StringBuilder constructor throw.
            builder.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}

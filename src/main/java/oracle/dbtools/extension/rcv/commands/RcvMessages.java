/*
 * Looks up message texts by key in the bundle named after this class and fills their placeholders
 * through MessageFormat.
 */
package oracle.dbtools.extension.rcv.commands;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the messages of RcvMessages.properties with MessageFormat.
 */
public final class RcvMessages {
    /**
     * Loaded once at class initialisation; a missing bundle makes that initialisation fail.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RcvMessages.class.getName());

    private RcvMessages() {
    }

    public static String format(String key, Object... args) {
        // An unknown key throws MissingResourceException; the arguments fill {0}, {1} and so on in
        // order.
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}

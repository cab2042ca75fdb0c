package oracle.dbtools.core.secrets;

import java.util.Arrays;

/**
 * Stand-in for the host's secret text: a password that is wiped when closed.
 */
public class TextSecret implements AutoCloseable {
    private final char[] value;

    public TextSecret(char[] value) {
        this.value = value.clone();
    }

    public char[] toCharArray() {
        return value.clone();
    }

    @Override
    public void close() {
        Arrays.fill(value, '\0');
    }
}

package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's command parser: reads "-name value" and "-flag" words against the
 * options that an extension declares, and converts values to the option's type on request.
 */
public class ParsedCommand {

    /** An option as the parser sees it: typed as -name; a Boolean type marks a flag. */
    public interface Option {
        String getName();

        Class<?> getType();
    }

    private final Map<Option, String> values = new HashMap<>();

    public ParsedCommand(List<String> words, Option[] options) {
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            Option option = findOption(word, options);
            if (option.getType() == Boolean.class) {
                values.put(option, "true");
            } else if (i + 1 < words.size()) {
                values.put(option, words.get(++i));
            } else {
                throw new IllegalArgumentException("Option " + word + " needs a value.");
            }
        }
    }

    private static Option findOption(String word, Option[] options) {
        for (Option option : options) {
            if (word.equalsIgnoreCase("-" + option.getName())) {
                return option;
            }
        }
        throw new IllegalArgumentException("Unknown option: " + word);
    }

    public String getRawOptionValue(Option option) {
        return values.get(option);
    }

    public boolean isFlagSet(Option option) {
        return values.containsKey(option);
    }

    /** Null when the option was not given; a value that does not convert throws. */
    @SuppressWarnings("unchecked")
    public <T> T getOptionValue(Option option) {
        String raw = values.get(option);
        if (raw == null) {
            return null;
        }
        if (option.getType() == Integer.class) {
            return (T) Integer.valueOf(raw);
        }
        if (option.getType() == Boolean.class) {
            return (T) Boolean.TRUE;
        }
        return (T) raw;
    }
}

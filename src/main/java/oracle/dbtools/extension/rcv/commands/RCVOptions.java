/*
 * Declares the options that the rcv sub-commands accept, each paired with the value type it
 * reports to ParsedCommand through getType.
 */
package oracle.dbtools.extension.rcv.commands;

import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Options of the rcv sub-commands, each typed as -name (e.g. -db_unique_name).
 */
public class RCVOptions {
    public enum Options implements ParsedCommand.Option {
        DB_UNIQUE_NAME(String.class),
        CONFIG_NAME(String.class),
        CONFIG_VALUE(String.class),
        /**
         * TASK_ID, TAIL and FOLLOW carry Integer or Boolean types; the other options take text.
         */
        TASK_ID(Integer.class),
        TAIL(Integer.class),
        FOLLOW(Boolean.class);

        private final Class<?> type;

        Options(Class<?> type) {
            this.type = type;
        }

        @Override
        public String getName() {
            // The option name is the constant's name, so renaming a constant renames the option
            // users type.
            return name();
        }

        @Override
        public Class<?> getType() {
            return type;
        }
    }
}

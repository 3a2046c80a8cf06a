package com.cylalio.communicator.logging;

/**
 * A wrapper around a logging library to facilitate integration.
 */
public class Logger {
    static { System.loadLibrary("communicator"); }

    /**
     * Ordered from least to most severe; fromValue maps exactly these numbers back.
     */
    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_ERROR = 3;

    /**
     * The various logging levels.
     */
    public enum Level {
        DEBUG(LEVEL_DEBUG),
        INFO(LEVEL_INFO),
        WARNING(LEVEL_WARNING),
        ERROR(LEVEL_ERROR);

        private final int value;

        Level(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Accepts only 0 to 3; any other value throws IllegalArgumentException rather than
         * returning null.
         */
        public static Level fromValue(int value) {
            Level level;
            switch(value) {
                case LEVEL_DEBUG:
                    level = DEBUG;
                    break;
                case LEVEL_INFO:
                    level = INFO;
                    break;
                case LEVEL_WARNING:
                    level = WARNING;
                    break;
                case LEVEL_ERROR:
                    level = ERROR;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid logging level value: " + value);
            }
            return level;
        }
    }

    /**
     * Interface that underlying implementation for logging must implement.
     */
    public interface Writer {
        /**
         * Pads the level name to eight characters, so INFO prints as "INFO    : message" followed
         * by a newline.
         */
        Writer DEFAULT_WRITER = (Level level, String message) -> System.out.printf("%-8s: %s\n", level.name(), message);

        /**
         * Write the log message.
         *
         * @param level the logging level.
         * @param message the message.
         */
        void write(Level level, String message);
    }

    private static Writer _writer = Writer.DEFAULT_WRITER;

    /**
     * Called from the native logger level to ultimately call
     * the registered Writer.
     *
     * @param levelValue the logging level
     * @param message the message
     */
    private static void write(int levelValue, String message) {
        // A level value outside 0 to 3 throws here before the writer is reached.
        _writer.write(Logger.Level.fromValue(levelValue), message);
    }

    /**
     * Sets the writer to be used for logging, overriding
     * the default implementation.
     *
     * @param writer the writer.
     */
    public static void setWriter(Writer writer) {
        _writer = writer;
    }

    private static native void _setLevel(int value);

    /**
     * Set the minimum level at which to log.
     *
     * @param level the logging level.
     */
    public static void setLevel(Level level) {
        // The native side receives only the numeric value, so WARNING passes 2.
        _setLevel(level.value());
    }
}

package com.cylalio.communicator.util;

import java.util.Objects;

/**
 * Simple wrapper to logging to facilitate integrating Communicator with existing logging capabilities.
 */
public class Logger {
    /**
     * The various logging levels.
     */
    public enum Level {
        DEBUG(),
        INFO(),
        WARNING(),
        ERROR(),
        FATAL()
    }

    /**
     * Interface that underlying implementation for logging must implement.
     */
    public interface LoggingFunction {
        /**
         * Write the log message.
         * @param level the logging level.
         * @param format the format
         * @param args the arguments accompanying the format
         */
        void write(Level level, String format, Object... args);
    }

    /**
     * Ignores the level and adds no line break, so each format must carry its own.
     */
    private static LoggingFunction _loggingFunction = new LoggingFunction() {
        public synchronized void write(Level level, String format, Object... args) {
            System.out.printf(format, args);
        }
    };

    /**
     * Set the function to be used for logging.
     * @param loggingFunction the function.
     */
    public static void setLoggingFunction(LoggingFunction loggingFunction) {
        // A null function throws NullPointerException and the current one stays in use.
        _loggingFunction = Objects.requireNonNull(loggingFunction);
    }

    /**
     * Logs to the underlying loggingFunction's log function.
     * @param level the logging level
     * @param format the message format
     * @param args the message arguments
     */
    public static synchronized void write(Level level, String format, Object... args) {
        // Holding the Logger class lock here serializes every call, including those to a custom
        // function.
        _loggingFunction.write(level, format, args);
    }
}

/*
 * Wraps a java.util.logging logger, mapping debug to FINE, info to INFO, warn to WARNING, and both
 * error and fatal to SEVERE. Each message goes through String.valueOf, so a null message is logged
 * as "null".
 */
package coldfusion.log;

import java.util.logging.Level;

/**
 * One named server log, written through java.util.logging under the logger of the same name.
 */
public class Logger {

    private final java.util.logging.Logger log;

    public Logger(String name) {
        log = java.util.logging.Logger.getLogger(name);
    }

    public void debug(Object message) {
        log.log(Level.FINE, String.valueOf(message));
    }

    public void debug(Object message, Throwable t) {
        log.log(Level.FINE, String.valueOf(message), t);
    }

    public void info(Object message) {
        log.log(Level.INFO, String.valueOf(message));
    }

    public void warn(Object message) {
        log.log(Level.WARNING, String.valueOf(message));
    }

    public void warn(Object message, Throwable t) {
        log.log(Level.WARNING, String.valueOf(message), t);
    }

    public boolean isDebugEnabled() {
        // Lets callers skip building debug text when FINE messages would be dropped.
        return log.isLoggable(Level.FINE);
    }

    public void error(Object message) {
        log.log(Level.SEVERE, String.valueOf(message));
    }

    public void fatal(Object message) {
        // java.util.logging has no level above SEVERE, so a fatal message is told apart only by
        // the FATAL prefix in its text.
        log.log(Level.SEVERE, "FATAL " + message);
    }

    public void error(Object message, Throwable t) {
        log.log(Level.SEVERE, String.valueOf(message), t);
    }
}

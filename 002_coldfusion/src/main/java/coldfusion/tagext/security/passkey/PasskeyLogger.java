/*
 * Turns message keys into localized text through RB, looked up against this class, and writes that
 * text to the security log at the chosen level.
 */
package coldfusion.tagext.security.passkey;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

/** The passkey messages (keys "Passkey.*" of the package's bundle), written to the security log. */
public final class PasskeyLogger {

    private PasskeyLogger() {
    }

    /**
     * args fill the message's placeholders; getMessage on its own returns the text without logging
     * it.
     */
    public static String getMessage(String key, Object... args) {
        return RB.getString(PasskeyLogger.class, key, args);
    }

    public static void debug(String key, Object... args) {
        CFLogs.SECURITY_LOG.debug(getMessage(key, args));
    }

    public static void info(String key, Object... args) {
        CFLogs.SECURITY_LOG.info(getMessage(key, args));
    }

    public static void warn(String key, Object... args) {
        CFLogs.SECURITY_LOG.warn(getMessage(key, args));
    }

    /**
     * The first two error forms format the message without arguments. Only the third takes
     * arguments, passed as an array after the throwable.
     */
    public static void error(String key) {
        CFLogs.SECURITY_LOG.error(getMessage(key));
    }

    public static void error(String key, Throwable t) {
        CFLogs.SECURITY_LOG.error(getMessage(key), t);
    }

    public static void error(String key, Throwable t, Object[] args) {
        CFLogs.SECURITY_LOG.error(getMessage(key, args), t);
    }
}

/*
 * Holds one shared Logger per area, each created when the class loads. Each name is also the
 * java.util.logging logger name, so logging configuration can address it.
 */
package coldfusion.log;

/**
 * The server's named logs.
 */
public final class CFLogs {

    public static final Logger LICENSINGDATA_LOG = new Logger("coldfusion.licensing");
    public static final Logger SERVER_LOG = new Logger("coldfusion.server");
    public static final Logger APPLICATION_LOG = new Logger("coldfusion.application");
    public static final Logger SECURITY_LOG = new Logger("coldfusion.security");

    private CFLogs() {
    }
}

package coldfusion.server;

/** The debugging settings of the server. */
public interface DebuggingService {

    /** True when the developer profile shows errors in full. */
    boolean isDeveloperEnabled();
}

package coldfusion.regex.oro;

/**
 * Lightweight internal signal used to abort a regex match; it carries no
 * message, cause or stack trace.
 */
public final class MatchInterruptedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    MatchInterruptedException() {
        // Suppression and the stack trace are disabled, so throwing it during matching stays
        // cheap.
        super(null, null, false, false);
    }
}

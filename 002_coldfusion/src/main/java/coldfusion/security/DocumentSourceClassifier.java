package coldfusion.security;

import java.util.regex.Pattern;

/**
 * Purely lexical classification of a caller-supplied source string, without
 * filesystem access.
 */
public final class DocumentSourceClassifier {

    /**
     * A drive designator followed by a path separator, in either case
     * (C:\... and c:/...). Its colon is not a URI scheme delimiter.
     */
    private static final Pattern DRIVE_PATH = Pattern.compile("^[A-Za-z]:[\\\\/]");

    /**
     * A URI scheme of at least two characters (a letter, then letters,
     * digits, "+", "-" or "."), immediately followed by "://".
     */
    private static final Pattern REMOTE_URI_SCHEME =
            Pattern.compile("^[A-Za-z][A-Za-z0-9+\\-.]+://");

    /**
     * Static methods only, so no instances.
     */
    private DocumentSourceClassifier() {
    }

    /**
     * True for values that start with a URI scheme followed by "://". A drive
     * path is local.
     */
    public static boolean isRemoteUri(String source) {
        // Checked first, so "C:/docs/a.pdf" and "c:\docs" are local. A null source is not remote.
        if (source == null || DRIVE_PATH.matcher(source).find()) {
            return false;
        }
        return REMOTE_URI_SCHEME.matcher(source).find();
    }

}

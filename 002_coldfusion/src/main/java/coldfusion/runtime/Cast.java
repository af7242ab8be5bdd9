package coldfusion.runtime;

/** Conversions of the server's values. */
public final class Cast {

    private Cast() {
    }

    /** The value as text; null gives "". */
    public static String _String(Object value) {
        return value == null ? "" : value.toString();
    }
}

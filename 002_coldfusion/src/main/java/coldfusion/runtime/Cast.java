package coldfusion.runtime;

/** Conversions of the server's values. */
public final class Cast {

    private Cast() {
    }

    /** The value as text; null gives "". */
    public static String _String(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The value as a whole number: a number's int value, or text parsed as a number. */
    public static int _int(Object value) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        return (int) Double.parseDouble(_String(value).trim());
    }
}

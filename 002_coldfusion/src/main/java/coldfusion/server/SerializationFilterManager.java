package coldfusion.server;

import coldfusion.runtime.SessionScope;

import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Set;

/**
 * The deserialization filters of the server: the session allowlist, the baseline every stream
 * filter starts from, and the text of filter decisions made safe for the logs.
 */
public final class SerializationFilterManager {

    /** The classes a session scope holds besides the scope itself: strings, numbers, dates, structs and lists. */
    private static final Set<Class<?>> SESSION_VALUE_CLASSES = Set.of(
            String.class, Boolean.class, Character.class, Number.class, Byte.class, Short.class,
            Integer.class, Long.class, Float.class, Double.class, BigDecimal.class, BigInteger.class,
            java.util.Date.class, java.sql.Date.class, java.sql.Time.class, java.sql.Timestamp.class,
            java.util.HashMap.class, java.util.LinkedHashMap.class, java.util.TreeMap.class,
            java.util.Hashtable.class, java.util.ArrayList.class, java.util.LinkedList.class,
            java.util.Vector.class,
            // the element arrays that the maps and lists allocate while they are read
            Object.class, java.util.Map.Entry.class);

    private SerializationFilterManager() {
    }

    /** True for the session scope and its own classes, the session value classes, and arrays of these or of primitives. */
    public static boolean isSessionClassAllowed(Class<?> cl) {
        while (cl.isArray()) {
            cl = cl.getComponentType();
        }
        return cl.isPrimitive() || SESSION_VALUE_CLASSES.contains(cl)
                || (cl.isAssignableFrom(SessionScope.class) && Serializable.class.isAssignableFrom(cl));
    }

    /** Allows the classes a session scope holds and rejects every other class; nodes without a class are left undecided. */
    public static ObjectInputFilter sessionAllowlistFilter() {
        return info -> info.serialClass() == null ? ObjectInputFilter.Status.UNDECIDED
                : isSessionClassAllowed(info.serialClass()) ? ObjectInputFilter.Status.ALLOWED
                : ObjectInputFilter.Status.REJECTED;
    }

    /** The baseline of every stream filter: it decides nothing itself, so the rules and the other filters merged with it decide. */
    public static ObjectInputFilter closedBaselineFilter() {
        return info -> ObjectInputFilter.Status.UNDECIDED;
    }

    /** The rules merged with the base: a rejection by either wins, then an allow by either. */
    public static ObjectInputFilter createStreamFilter(ObjectInputFilter rules, ObjectInputFilter base) {
        return ObjectInputFilter.merge(rules, base);
    }

    /** The text without line breaks and control characters, so it stays one log line. */
    public static String sanitizeForLog(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(text.length());
        text.codePoints().filter(c -> !Character.isISOControl(c) && c != '\u2028' && c != '\u2029').forEach(out::appendCodePoint);
        return out.toString();
    }
}

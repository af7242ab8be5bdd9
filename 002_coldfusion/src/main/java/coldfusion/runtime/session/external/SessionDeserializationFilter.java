package coldfusion.runtime.session.external;

import coldfusion.log.CFLogs;
import coldfusion.runtime.SessionScope;
import coldfusion.server.BoundedStreamFilter;
import coldfusion.server.SerializationFilterManager;
import coldfusion.util.RB;

import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link ObjectInputFilter} for session blob deserialization. On top of the JVM-wide serial filter
 * it:
 * <ul>
 * <li>requires the deserialized root to be a {@code coldfusion.runtime.SessionScope};</li>
 * <li>applies the session allowlist from {@link SerializationFilterManager};</li>
 * <li>enforces byte, depth, reference and array limits, plus an array budget derived from the
 * blob length, via {@link BoundedStreamFilter}.</li>
 * </ul>
 */
final class SessionDeserializationFilter implements ObjectInputFilter {

    /** Pattern for a single {@code KEY=NUMBER} token of the override (at most 18 digits, so it fits a long). */
    private static final Pattern LIMIT_TOKEN =
            Pattern.compile("(?i)^(maxbytes|maxdepth|maxrefs|maxarray)=(\\d{1,18})$");

    /**
     * Effective deserialization limits, resolved once at class load. Either the stock values, or the
     * validated LIMITS_PROPERTY override - each given token must be positive and appear at most once;
     * tokens not given keep their stock value. A malformed override is ignored (stock values used)
     * after a log warning.
     */
    record Limits(long maxBytes, long maxDepth, long maxRefs, long maxArray) {
        /**
         * Stock limits: 32L << 20 is 33,554,432 bytes and 16L << 20 is 16,777,216 array elements,
         * with a depth of 500 and 5,000,000 references.
         */
        static final Limits DEFAULTS = new Limits(32L << 20, 500L, 5_000_000L, 16L << 20);

        /** Parses an override string ({@code "MAXBYTES=...;MAXDEPTH=...;MAXREFS=...;MAXARRAY=..."}).
         *  Returns {@link #DEFAULTS} for a null or blank override and null for an invalid one. */
        static Limits parse(String override) {
            if (override == null || override.isBlank()) {
                return DEFAULTS;
            }
            long maxBytes = DEFAULTS.maxBytes, maxDepth = DEFAULTS.maxDepth,
                    maxRefs = DEFAULTS.maxRefs, maxArray = DEFAULTS.maxArray;
            boolean seenBytes = false, seenDepth = false, seenRefs = false, seenArray = false;
            // The -1 limit keeps trailing empty strings, so a trailing or doubled ";" yields an
            // empty token that fails the pattern and invalidates the whole override.
            for (String token : override.split(";", -1)) {
                Matcher m = LIMIT_TOKEN.matcher(token.trim());
                if (!m.matches()) {
                    return null;
                }
                // This cannot overflow because the pattern allows at most 18 digits, fewer than
                // the 19 of Long.MAX_VALUE. Zero still parses (for example "maxdepth=0") and is
                // refused just below.
                long value = Long.parseLong(m.group(2));
                if (value <= 0) {
                    return null;
                }
                // The pattern admits only the four names, so the default branch is maxarray. A key
                // repeated in any letter case rejects the override rather than letting the last
                // value win.
                switch (m.group(1).toLowerCase(Locale.ROOT)) {
                    case "maxbytes" -> { if (seenBytes) return null; seenBytes = true; maxBytes = value; }
                    case "maxdepth" -> { if (seenDepth) return null; seenDepth = true; maxDepth = value; }
                    case "maxrefs"  -> { if (seenRefs) return null;  seenRefs = true;  maxRefs = value; }
                    default          -> { if (seenArray) return null; seenArray = true; maxArray = value; }
                }
            }
            return new Limits(maxBytes, maxDepth, maxRefs, maxArray);
        }
    }

    static final String LIMITS_PROPERTY = "coldfusion.session.deserialization.limits";

    /** Effective limits for the current JVM - see {@link Limits}. */
    private static final Limits CONFIGURED_LIMITS = readLimits();

    private static final long MIB = 1L << 20;

    private final Class<?> rootType;
    private final Limits limits;
    private final BoundedStreamFilter delegate;
    /**
     * This is plain mutable state with no synchronization, so an instance serves one stream read
     * on one thread.
     */
    private boolean rootChecked;

    SessionDeserializationFilter(int blobLength) {
        this(blobLength, SessionScope.class, CONFIGURED_LIMITS,
                ObjectInputFilter.Config.getSerialFilter(),
                SerializationFilterManager.sessionAllowlistFilter());
    }

    /** Constructor with an explicit root type, limits and filters. */
    SessionDeserializationFilter(int blobLength, Class<?> rootType, Limits limits,
                                 ObjectInputFilter jvmWide, ObjectInputFilter sessionAllowlist) {
        this.rootType = rootType;
        this.limits = limits;
        // The array budget comes from this blob's length, which ties each filter instance to a
        // single blob.
        long budget = BoundedStreamFilter.arrayBudgetFor(blobLength);
        // JVM-wide filter first, then the session allowlist; without a JVM-wide filter the
        // allowlist alone decides.
        ObjectInputFilter closed = jvmWide == null ? sessionAllowlist
                : ObjectInputFilter.merge(jvmWide, sessionAllowlist);
        // The bound method reference keeps rootChecked per instance, so the root rule is judged
        // separately for every blob.
        this.delegate = new BoundedStreamFilter(
                new BoundedStreamFilter.Bounds(limits.maxBytes(), limits.maxDepth(),
                        limits.maxRefs(), limits.maxArray(), budget),
                this::checkSessionRules,
                closed);
    }

    /** The effective blob size bound. */
    static long configuredMaxBytes() {
        return CONFIGURED_LIMITS.maxBytes();
    }

    private static Limits readLimits() {
        String override = System.getProperty(LIMITS_PROPERTY);
        Limits parsed = Limits.parse(override);
        if (parsed == null) {
            CFLogs.SERVER_LOG.warn(RB.getString(SessionDeserializationFilter.class,
                    "SessionDeserializationFilter.invalidLimits",
                    LIMITS_PROPERTY, Limits.DEFAULTS.toString()));
            return Limits.DEFAULTS;
        }
        return parsed;
    }

    /** Session rules: the first serial class must be the session root; undecided afterwards. */
    private ObjectInputFilter.Status checkSessionRules(ObjectInputFilter.FilterInfo info) {
        Class<?> c = info.serialClass();
        if (c == null) {
            return ObjectInputFilter.Status.UNDECIDED;   // no class known
        }
        // Only the first callback that carries a class is tested against the root type. Later
        // classes are left to the allowlist and the bounds. A root read without a class callback
        // is checked by the caller after readObject.
        if (!rootChecked) {
            rootChecked = true;
            if (!rootType.isAssignableFrom(c)) {
                return ObjectInputFilter.Status.REJECTED;
            }
        }
        return ObjectInputFilter.Status.UNDECIDED;
    }

    @Override
    public ObjectInputFilter.Status checkInput(ObjectInputFilter.FilterInfo info) {
        return delegate.checkInput(info);
    }

    boolean sessionRuleViolated() {
        return delegate.ruleViolated();
    }

    /**
     * Post-read check - see {@link BoundedStreamFilter#verifyConsulted}. Call with the deserialized
     * result while the filtered stream is still open.
     */
    void verifyConsulted(Object result) throws InvalidClassException {
        delegate.verifyConsulted(result);
    }

    int rejectionCount() {
        return delegate.rejectionCount();
    }

    String firstRejection() {
        return delegate.firstRejection();
    }

    long maxBytes() {
        return limits.maxBytes();
    }

    /** Sanitizes a name before it is embedded in a log message. */
    static String sanitizeForLog(String s) {
        return SerializationFilterManager.sanitizeForLog(s);
    }
}

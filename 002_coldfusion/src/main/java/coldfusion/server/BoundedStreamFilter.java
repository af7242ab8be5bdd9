package coldfusion.server;

import coldfusion.util.RB;

import java.io.InvalidClassException;
import java.io.ObjectInputFilter;

/**
 * Structural-bounds {@link ObjectInputFilter} whose limits scale with the length
 * of the stream being read.
 *
 * <p>The bounds are a {@code jdk.serialFilter}-style pattern (maxdepth, maxrefs,
 * maxarray and an optional maxbytes) plus a shared byte budget over the claimed
 * length of every array: each array's element count is weighted by its element
 * size (boolean/byte 1, char/short 2, int/float 4, long/double/reference 8) and
 * the running total is rejected once it exceeds
 * {@code max(16 MiB, streamBytes × 8)}.
 *
 * <p>Optional extra rules run after the structural bounds and the byte budget.
 * The JVM-wide filter, when present, is merged with the closed baseline filter.
 * {@link #ruleViolated} reports whether THIS filter's own rules rejected content.
 */
public final class BoundedStreamFilter implements ObjectInputFilter {

    /** Minimum array-length budget. */
    private static final long MIN_ARRAY_BUDGET_BYTES = 16L << 20;     // 16 MiB
    /** Default cap for a single array's claimed length. */
    public static final long DEFAULT_MAX_ARRAY = MIN_ARRAY_BUDGET_BYTES;
    /** A payload's total claimed-array byte cost stays within this multiple of its stream length. */
    private static final long ARRAY_BUDGET_FACTOR = 8;
    /** Default cap on object-graph depth. */
    public static final long DEFAULT_MAX_DEPTH = 500;
    /** Default cap on object-graph references. */
    public static final long DEFAULT_MAX_REFS = 5_000_000;
    /** Approximate in-memory bytes per graph reference/object node. */
    private static final long REFERENCE_SIZE_BYTES = 8;

    /**
     * Builds a {@link BoundedStreamFilter} for one read, merged with the JVM-wide serial filter.
     *
     * @param length the stream's byte length; {@code 0} or a negative value
     *     yields the floor bounds.
     */
    public static BoundedStreamFilter forInputLength(long length) {
        // A new instance is needed for each read, because the array byte total and the rejection
        // state accumulate across calls.
        return new BoundedStreamFilter(Bounds.forInputLength(length), null, ObjectInputFilter.Config.getSerialFilter());
    }

    /**
     * Upper bound on the array-length byte budget a payload of {@code length} bytes is
     * granted: {@code max(16 MiB, length × 8)} with a saturating multiply.
     */
    public static long arrayBudgetFor(long length) {
        // Example: a 1 MiB stream gets max(16 MiB, 8 MiB) = 16 MiB. A 4 MiB stream gets 32 MiB. A
        // negative length counts as 0.
        return Math.max(MIN_ARRAY_BUDGET_BYTES, saturatedMultiply(Math.max(0, length), ARRAY_BUDGET_FACTOR));
    }

    /** The structural limits; {@link #maxBytes} of {@link Long#MAX_VALUE} means open. */
    public record Bounds(long maxBytes, long maxDepth, long maxRefs, long maxArray, long arrayBudgetBytes) {

        /**
         * Bounds for a stream length: open byte limit, default depth and reference caps,
         * a per-array cap of at least the stream length, and the scaled array budget.
         */
        public static Bounds forInputLength(long length) {
            long len = Math.max(0, length);
            // maxArray is an element count, so a 100-byte stream still allows arrays of 16,777,216
            // elements. Only the byte budget scales with length.
            return new Bounds(Long.MAX_VALUE, DEFAULT_MAX_DEPTH, DEFAULT_MAX_REFS,
                    Math.max(MIN_ARRAY_BUDGET_BYTES, len), BoundedStreamFilter.arrayBudgetFor(len));
        }

        // Produces the jdk.serialFilter-grammar pattern; maxbytes is omitted when open.
        // The total array byte budget is enforced by checkRules, not encoded here.
        String toPattern() {
            // Example for the defaults: "maxdepth=500;maxrefs=5000000;maxarray=16777216".
            StringBuilder sb = new StringBuilder();
            if (maxBytes != Long.MAX_VALUE) {
                sb.append("maxbytes=").append(maxBytes).append(';');
            }
            sb.append("maxdepth=").append(maxDepth).append(';');
            sb.append("maxrefs=").append(maxRefs).append(';');
            sb.append("maxarray=").append(maxArray);
            return sb.toString();
        }
    }

    private final ObjectInputFilter structural;
    private final long arrayBudgetBytes;
    private final ObjectInputFilter extraRules;
    private final ObjectInputFilter effective;
    /** Cumulative byte cost (elements × element size) of every checked array. */
    private long arrayBytes;
    /** True once checkInput has run — used by {@link #verifyConsulted}. */
    private boolean consulted;
    /** True once any node exceeded the structural bounds or the array byte budget, or the
     *  extra rules rejected a node. */
    private boolean ruleViolated;
    /** Count of rejections. */
    private int rejectionCount;
    /** Descriptor of the first rejected node. */
    private String firstRejection;

    public BoundedStreamFilter(Bounds bounds, ObjectInputFilter extraRules, ObjectInputFilter jvmWide) {
        this.structural = ObjectInputFilter.Config.createFilter(bounds.toPattern());
        this.arrayBudgetBytes = bounds.arrayBudgetBytes();
        this.extraRules = extraRules;
        // The closed baseline, merged with the JVM-wide filter when there is one.
        ObjectInputFilter closed = SerializationFilterManager.closedBaselineFilter();
        // With merge, a reject from either filter wins. Then an allow from either wins, otherwise
        // the result is UNDECIDED.
        ObjectInputFilter base = jvmWide == null ? closed : ObjectInputFilter.merge(jvmWide, closed);
        this.effective = SerializationFilterManager.createStreamFilter(this::checkRules, base);
    }

    /**
     * The rule hook: enforces the structural bounds, adds each array's claimed
     * {@code length × elementSize} to a running total and rejects once that total
     * exceeds the budget, then consults the extra rules if any.
     */
    private ObjectInputFilter.Status checkRules(ObjectInputFilter.FilterInfo info) {
        // The structural limits are checked first. Their rejection counts as this filter's own
        // violation.
        if (structural.checkInput(info) == ObjectInputFilter.Status.REJECTED) return violated();
        // arrayLength is -1 for non-array nodes, so only arrays add to the budget. Example: an
        // int[1000] adds 4,000 bytes and a String[10] adds 80.
        if (info.arrayLength() >= 0) {
            arrayBytes = saturatedAdd(arrayBytes, saturatedMultiply(info.arrayLength(), elementSize(info.serialClass())));
            if (arrayBytes > arrayBudgetBytes) return violated();
        }
        if (extraRules != null) {
            ObjectInputFilter.Status status = extraRules.checkInput(info);
            if (status == ObjectInputFilter.Status.REJECTED) return violated();
            // ALLOWED and UNDECIDED from the extra rules are passed through unchanged.
            return status;
        }
        // With no extra rules, this filter leaves the node UNDECIDED.
        return ObjectInputFilter.Status.UNDECIDED;
    }

    private ObjectInputFilter.Status violated() {
        ruleViolated = true;
        return ObjectInputFilter.Status.REJECTED;
    }

    @Override
    public ObjectInputFilter.Status checkInput(ObjectInputFilter.FilterInfo info) {
        // Set before delegating, so verifyConsulted sees the call even if the check below throws.
        consulted = true;
        ObjectInputFilter.Status status = effective.checkInput(info);
        // Rejections by the baseline or JVM-wide filter are counted here too, but do not set
        // ruleViolated.
        if (status == ObjectInputFilter.Status.REJECTED) {
            // Count every rejection; keep the descriptor of the first one.
            if (rejectionCount++ == 0) {
                firstRejection = describe(info);
            }
        }
        return status;
    }

    /**
     * Confirms the stream was actually read through this filter. If {@link #checkInput}
     * never ran and a non-null, non-String object was read, the filter was bypassed:
     * the bypass is recorded as a rejection and an exception is thrown.
     */
    public void verifyConsulted(Object result) throws InvalidClassException {
        // A null or String result can be read without any filter call, so only other types count
        // as a bypass.
        if (!consulted && result != null && !(result instanceof String)) {
        	String detail = SerializationFilterManager.sanitizeForLog("filter bypassed by the JVM-wide serial filter factory, read " + result.getClass().getName());
        	ruleViolated = true;
        	if (rejectionCount++ == 0) {
        		firstRejection = detail;
        	}
            throw new InvalidClassException(detail);
        }
    }

    /** True iff THIS filter's own rules rejected at least one node. */
    public boolean ruleViolated() {
        return ruleViolated;
    }

    /** Number of rejections recorded. */
    public int rejectionCount() {
        return rejectionCount;
    }

    /** Sanitized descriptor of the first rejected node, or null if nothing was rejected. */
    public String firstRejection() {
        return firstRejection;
    }

    /** Localized rejection message with the source, the rejection count and the first descriptor. */
    public String rejectionMessage(String source) {
        return RB.getString(BoundedStreamFilter.class, "BoundedStreamFilter.rejected",
                source, rejectionCount, firstRejection);
    }

    private static String describe(ObjectInputFilter.FilterInfo info) {
        // Class nodes are described by name. Other nodes are described by their graph counters.
        String text = info.serialClass() != null
                ? info.serialClass().getName()
                : "depth=" + info.depth() + ", refs=" + info.references() + ", bytes=" + info.streamBytes()
                        + ", arrayLength=" + info.arrayLength();
        return SerializationFilterManager.sanitizeForLog(text);
    }

    /** Byte cost of one element of {@code arrayClass}: primitive size, or a reference slot
     * (8 bytes) otherwise. */
    private static long elementSize(Class<?> arrayClass) {
        Class<?> component = arrayClass == null ? null : arrayClass.getComponentType();
        // A null class, an object array or a nested array costs one 8-byte reference slot per
        // element.
        if (component == null || !component.isPrimitive()) return 8;   // reference slot
        if (component == boolean.class || component == byte.class) return 1;
        if (component == char.class || component == short.class) return 2;
        if (component == int.class || component == float.class) return 4;
        return 8;                                                       // long, double
    }

    private static long saturatedMultiply(long a, long b) {
        long result = a * b;
        // Example: a = 2^62 and b = 8 overflows, so the result is Long.MAX_VALUE. The division
        // check catches wraps that still look positive, and a = 0 yields 0.
        return (a != 0 && (result / a != b || result < 0)) ? Long.MAX_VALUE : result;
    }

    private static long saturatedAdd(long a, long b) {
        long result = a + b;
        // Both callers pass non-negative values, so an overflow always shows up as a negative sum
        // and saturates.
        return result < 0 ? Long.MAX_VALUE : result;
    }
}

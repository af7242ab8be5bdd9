/*
 * Turns session objects into byte arrays and reads them back under a per-call
 * SessionDeserializationFilter. serialize writes the object once while recording the first class
 * the session allowlist refuses; if the root is a SessionScope and such a class was seen, it
 * writes again with the stream's value guard switched on for that application. The guard answers
 * allowsSessionValue by writing each value to a throwaway probe stream. Both directions refuse
 * blobs above SessionDeserializationFilter.configuredMaxBytes(). deSerialize installs the filter
 * before reading, then checks that the filter was consulted, that nothing was rejected and that
 * the root is a SessionScope, and it logs each failure.
 */
package coldfusion.runtime.session.external;

import coldfusion.log.CFLogs;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionValueGuard;
import coldfusion.server.SerializationFilterManager;
import coldfusion.util.RB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionSerializer {

    /**
     * Class names already logged once as disallowed session values. Capped so the set can't
     * grow without bound.
     */
    private static final int MAX_LOGGED_DISALLOWED_CLASSES = 1024;
    private static final Set<String> LOGGED_DISALLOWED_CLASSES = ConcurrentHashMap.newKeySet();

    public static byte[] serialize(Object obj) throws IOException {
        // First pass records the first disallowed class name without enforcing the guard.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The guard is null here, so allowsSessionValue accepts every value and this pass only
        // records firstDisallowed.
        SessionOutputStream written = writeTo(bos, obj, null);

        // A session scope with a disallowed class is written again with the value guard active
        // for its application. Buffering keeps a mid-graph throw from emitting a half-written
        // payload.
        if (written.firstDisallowed != null && obj instanceof SessionScope session) {
            bos = new ByteArrayOutputStream();
            // A null app name becomes "" because a null guard would turn enforcement off again in
            // allowsSessionValue.
            writeTo(bos, obj, session.getAppName() == null ? "" : session.getAppName());
        }

        // Refuse to produce a blob larger than the deserialization limit.
        long maxBytes = SessionDeserializationFilter.configuredMaxBytes();
        // With the stock 32 MiB limit (33,554,432 bytes), a 33,554,433-byte blob is refused here,
        // so no blob is written that deSerialize would refuse for its size.
        if (bos.size() > maxBytes) {
            String msg = RB.getString(SessionSerializer.class, "SessionSerializer.writeTooLarge",
                    bos.size(), maxBytes, SessionDeserializationFilter.LIMITS_PROPERTY);
            CFLogs.SECURITY_LOG.error(msg);
            throw new InvalidObjectException(msg);
        }

        return bos.toByteArray();
    }

    private static SessionOutputStream writeTo(OutputStream target, Object obj,
                                               String guardForApp) throws IOException {
        // Closing the stream also closes the target, but a ByteArrayOutputStream stays readable
        // after close, so the caller can still call bos.toByteArray().
        try (SessionOutputStream out = new SessionOutputStream(target, guardForApp)) {
            out.writeObject(obj);
            out.flush();
            // The returned stream is already closed; only its firstDisallowed field is read
            // afterwards.
            return out;
        }
    }

    static final class SessionOutputStream extends ObjectOutputStream implements SessionValueGuard {
        private final String guardForApp;
        private String firstDisallowed;

        SessionOutputStream(OutputStream out, String guardForApp) throws IOException {
            super(out);
            this.guardForApp = guardForApp;
        }

        @Override
        protected void annotateClass(Class<?> cl) {
            check(cl);
        }

        @Override
        protected void annotateProxyClass(Class<?> cl) {
            check(cl);
        }

        /**
         * Only the first refused class name is kept, and later ones are ignored. Both normal and
         * proxy class descriptors pass through here.
         */
        private void check(Class<?> cl) {
            if (firstDisallowed == null && !SerializationFilterManager.isSessionClassAllowed(cl)) {
                firstDisallowed = cl.getName();
            }
        }

        @Override
        public boolean allowsSessionValue(Object key, Object value) {
            // A null guard means recording mode. A null value has no class to test.
            if (guardForApp == null || value == null) {
                return true;
            }
            // Probe the value on a throwaway stream to find a disallowed class.
            String disallowed;
            // The probe has a null guard, so probing never enforces the guard itself, and its
            // bytes are thrown away.
            try (SessionOutputStream probe = new SessionOutputStream(OutputStream.nullOutputStream(), null)) {
                probe.writeObject(value);
                disallowed = probe.firstDisallowed;
            } catch (IOException | RuntimeException e) {
                // A failed probe does not count as disallowed.
                return true;
            }
            if (disallowed == null) {
                return true;
            }
            // The value is dropped from the written session, and its class is logged at most once
            // for the whole JVM.
            logDisallowedOnce(guardForApp, key, disallowed);
            return false;
        }
    }

    private static void logDisallowedOnce(String appName, Object key, String className) {
        // The add is only tried while the set is below the cap, so once 1024 names are stored,
        // warnings for new classes stop.
        if (LOGGED_DISALLOWED_CLASSES.size() < MAX_LOGGED_DISALLOWED_CLASSES
                && LOGGED_DISALLOWED_CLASSES.add(className)) {
            CFLogs.SECURITY_LOG.warn(RB.getString(SessionSerializer.class,
                    "SessionSerializer.valueNotAllowed",
                    SerializationFilterManager.sanitizeForLog(String.valueOf(key)),
                    SerializationFilterManager.sanitizeForLog(appName),
                    SerializationFilterManager.sanitizeForLog(className)));
        }
    }

    public static Object deSerialize(byte[] serializedObject) throws IOException {
        // Filter enforcing the size bounds, the session root type and the allowlist.
        SessionDeserializationFilter filter = new SessionDeserializationFilter(serializedObject.length);
        // The size check runs before any stream is opened. With the stock limits, a 40 MiB blob
        // fails here without being parsed.
        if (serializedObject.length > filter.maxBytes()) {
            String msg = RB.getString(SessionSerializer.class, "SessionSerializer.tooLarge",
                    serializedObject.length, filter.maxBytes(),
                    SessionDeserializationFilter.LIMITS_PROPERTY);
            CFLogs.SECURITY_LOG.error(msg);
            throw new InvalidObjectException(msg);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serializedObject))) {
            // Must precede readObject.
            in.setObjectInputFilter(filter);
            Object result = in.readObject();
            // Make sure the filter was actually consulted while reading.
            filter.verifyConsulted(result);
            // Any rejection fails the read, even if readObject returned.
            if (filter.rejectionCount() > 0) {
                // A class's own readObject may catch the filter's exception and carry on, so the
                // recorded count is checked as well.
                throw new InvalidClassException(filter.firstRejection(),
                        "session data rejected by filter");
            }
            // Session blobs must root at SessionScope.
            if (result != null && !(result instanceof SessionScope)) {
                throw new InvalidClassException(
                        SessionDeserializationFilter.sanitizeForLog(result.getClass().getName()),
                        "session data root is not a session scope");
            }
            // A null root is returned as is.
            return result;
        } catch (InvalidClassException e) {
            logRejected(filter, e);
            throw e;
        } catch (IOException e) {
            // When REJECTED fired, remap to InvalidClassException for caller-site uniformity.
            if (filter.rejectionCount() > 0) {
                // A rejection may surface as another IOException, for example a corrupted-stream
                // error after a swallowed rejection. It is reported with the first recorded
                // rejection and keeps the original as its cause.
                logRejected(filter, e);
                InvalidClassException ice = new InvalidClassException(filter.firstRejection(),
                        "session data rejected by filter");
                ice.initCause(e);
                throw ice;
            }
            // Other I/O errors are rethrown unchanged.
            CFLogs.SECURITY_LOG.warn(RB.getString(SessionSerializer.class,
                    "SessionSerializer.unreadable",
                    filter.rejectionCount(),
                    SessionDeserializationFilter.sanitizeForLog(e.toString())));
            throw e;
        } catch (ClassNotFoundException e) {
            // Report unknown classes as InvalidClassException.
            String text = SessionDeserializationFilter.sanitizeForLog(e.getMessage());
            CFLogs.SECURITY_LOG.warn(RB.getString(SessionSerializer.class,
                    "SessionSerializer.classNotFound", text));
            InvalidClassException ice = new InvalidClassException(text, "unknown class in session data");
            ice.initCause(e);
            throw ice;
        } catch (RuntimeException e) {
            // Broad safety net for filter-vs-reader edges.
            String msg = RB.getString(SessionSerializer.class, "SessionSerializer.unexpectedError",
                    SessionDeserializationFilter.sanitizeForLog(e.toString()));
            CFLogs.SECURITY_LOG.error(msg);
            // Runtime failures are wrapped, so callers see only IOException subtypes from this
            // method.
            InvalidObjectException ioe = new InvalidObjectException(msg);
            ioe.initCause(e);
            throw ioe;
        }
    }

    private static void logRejected(SessionDeserializationFilter filter, IOException e) {
        // The exception text is used only when the filter recorded no rejection name.
        CFLogs.SECURITY_LOG.error(RB.getString(SessionSerializer.class,
                "SessionSerializer.rejected",
                filter.rejectionCount(),
                SessionDeserializationFilter.sanitizeForLog(filter.firstRejection() != null
                        ? filter.firstRejection() : e.toString())));
    }
}

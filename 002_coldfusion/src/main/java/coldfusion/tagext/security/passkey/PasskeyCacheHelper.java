/*
 * Keeps passkey flow states and challenges in two static concurrent maps, each entry wrapped with
 * an absolute expiry time. Nothing sweeps expired entries; a lookup removes an entry only when it
 * finds it stale. The storeType arguments are accepted but do not change where or how anything is
 * kept. getAndRemoveChallenge combines a read with a delete, so a challenge that has been taken is
 * gone for later lookups.
 */
package coldfusion.tagext.security.passkey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store of passkey flow states (by CSRF token) and challenges (by challenge), each with an
 * expiry. Every store type keeps them in this server's memory.
 */
final class PasskeyCacheHelper {

    /** How long a flow state lives without being updated. */
    static final long STATE_TTL_MILLIS = 10 * 60 * 1000L;

    /**
     * expiresAt is in epoch milliseconds, and an entry still counts as valid at exactly expiresAt.
     */
    private record Timed<T>(T value, long expiresAt) {
        boolean expired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    private static final Map<String, Timed<PasskeyState>> STATES = new ConcurrentHashMap<>();
    private static final Map<String, Timed<StoredChallengeData>> CHALLENGES = new ConcurrentHashMap<>();

    private PasskeyCacheHelper() {
    }

    static PasskeyState getState(String token, ChallengeStoreType storeType) {
        Timed<PasskeyState> t = token == null ? null : STATES.get(token);
        // A stale entry is removed here on read; an absent entry and an expired one both give
        // null.
        if (t == null || t.expired()) {
            if (t != null) {
                STATES.remove(token);
            }
            return null;
        }
        return t.value();
    }

    static boolean updateState(String token, PasskeyState state, ChallengeStoreType storeType) {
        if (token == null || state == null) {
            return false;
        }
        // Each update restarts the ten-minute lifetime: stored at time t, the state expires at t +
        // 600000 ms.
        STATES.put(token, new Timed<>(state, System.currentTimeMillis() + STATE_TTL_MILLIS));
        return true;
    }

    static void removeState(String token, ChallengeStoreType storeType) {
        if (token != null) {
            STATES.remove(token);
        }
    }

    static void storeChallenge(String challenge, StoredChallengeData data, String storeType, int ttlSeconds) {
        // Expiry counts from the challenge's creation time, not from now: created at 1000 ms with
        // ttlSeconds 60, it expires at 61000 ms. The long factor keeps ttlSeconds * 1000 from
        // overflowing an int.
        CHALLENGES.put(challenge, new Timed<>(data, data.createdMillis + ttlSeconds * 1000L));
    }

    /** The challenge when stored and not older than maxAgeSeconds, else null. */
    static StoredChallengeData getChallenge(String challenge, String storeType, long maxAgeSeconds) {
        Timed<StoredChallengeData> t = challenge == null ? null : CHALLENGES.get(challenge);
        // Two limits apply, the stored expiry and maxAgeSeconds from creation, and the earlier one
        // wins. With a ttl of 300 s and maxAge 120, the challenge is refused after 120 s.
        if (t == null || t.expired() || System.currentTimeMillis() - t.value().createdMillis > maxAgeSeconds * 1000L) {
            if (t != null) {
                CHALLENGES.remove(challenge);
            }
            return null;
        }
        return t.value();
    }

    static boolean removeChallenge(String challenge, String storeType) {
        return challenge != null && CHALLENGES.remove(challenge) != null;
    }

    static StoredChallengeData getAndRemoveChallenge(String challenge, String storeType, long maxAgeSeconds) {
        StoredChallengeData data = getChallenge(challenge, storeType, maxAgeSeconds);
        // Removes the entry even when the read returned null, so a challenge that was too old is
        // dropped as well.
        removeChallenge(challenge, storeType);
        return data;
    }
}

package coldfusion.regex.oro;

/**
 * Cooperative cancellation flag and running-time tracker for regex matching,
 * bound to the calling thread through a thread-local.
 */
public final class MatchCancellation {

    private static final ThreadLocal<MatchCancellation> CURRENT =
            new ThreadLocal<MatchCancellation>();

    private final long startNanos = System.nanoTime();
    /**
     * Volatile so that a cancel() call from another thread reaches the matching thread without
     * locking.
     */
    private volatile boolean cancelled;
    private boolean paused;
    private long pausedStartNanos;
    private long pausedTotalNanos;

    /** The cancellation carrier bound to the calling thread, or {@code null}. */
    public static MatchCancellation current() {
        return CURRENT.get();
    }

    /**
     * Installs {@code token} on the calling thread, or clears the binding when it is {@code null}.
     * @return the previously installed token (to be restored when done).
     */
    public static MatchCancellation install(MatchCancellation token) {
        // The previous binding is returned even when clearing, so callers can restore it
        // afterwards.
        MatchCancellation previous = CURRENT.get();
        if (token == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(token);
        }
        return previous;
    }

    /**
     * Pauses time accounting for the current token and unbinds it from the
     * thread. The caller must close the returned value to resume accounting
     * and rebind the token.
     */
    public static Suspension suspendCurrent() {
        MatchCancellation token = CURRENT.get();
        if (token == null) {
            return Suspension.NONE;
        }
        token.pause();
        // While suspended, current() returns null on this thread, so nested work runs without this
        // token.
        CURRENT.remove();
        return new Suspension(token);
    }

    private synchronized void pause() {
        pausedStartNanos = System.nanoTime();
        paused = true;
    }

    private synchronized void resume() {
        pausedTotalNanos += System.nanoTime() - pausedStartNanos;
        paused = false;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Elapsed running time, excluding paused intervals. */
    public synchronized long runningNanos() {
        long now = System.nanoTime();
        long running = now - startNanos - pausedTotalNanos;
        if (paused) {
            // A pause that is still open is subtracted as well, so the value stops growing until
            // resume. Example: start 0, paused total 5, paused at 20, now 30 gives 30-0-5-10 = 15.
            running -= now - pausedStartNanos;
        }
        return running;
    }

    public static final class Suspension implements AutoCloseable {
        static final Suspension NONE = new Suspension(null);
        private final MatchCancellation token;

        private Suspension(MatchCancellation token) {
            this.token = token;
        }

        @Override
        public void close() {
            // NONE wraps no token, so closing it neither resumes nor rebinds.
            if (token == null) {
                return;
            }
            token.resume();
            // Rebinding overwrites whatever token was installed during the suspension.
            CURRENT.set(token);
        }
    }
}

package coldfusion.runtime;

/** Decides whether a value may be written to the session scope. */
public interface SessionValueGuard {

	/**
	 * Receives the key and the value currently held. The value about to be written is not passed
	 * in.
	 */
	boolean allowsSessionValue(Object key, Object oldValue);
}

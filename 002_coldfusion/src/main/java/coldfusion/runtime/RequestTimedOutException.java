package coldfusion.runtime;

/** A request ran past its time limit. */
public class RequestTimedOutException extends RuntimeException {
}

package coldfusion.runtime;

/** Base of the server's own errors shown to the application. */
public class NeoException extends RuntimeException {

    public NeoException() {
    }

    public NeoException(Throwable cause) {
        super(cause);
    }
}

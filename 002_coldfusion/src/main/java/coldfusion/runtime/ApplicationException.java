package coldfusion.runtime;

/** An error the application is told of. */
public class ApplicationException extends RuntimeException {

    public ApplicationException() {
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }
}

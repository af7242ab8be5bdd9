package coldfusion.server;

/** A service failed while it ran. */
public class ServiceRuntimeException extends RuntimeException {

    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }
}

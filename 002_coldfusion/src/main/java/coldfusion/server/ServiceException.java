/*
 * Checked failure that a service's start or stop reports, with a message or a cause.
 */
package coldfusion.server;

public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}

/*
 * Unchecked failure of a passkey operation, keeping its message and underlying cause.
 */
package coldfusion.tagext.security.passkey;

/** A passkey operation failed. */
public class PasskeyException extends RuntimeException {

    public PasskeyException(String message, Throwable cause) {
        super(message, cause);
    }
}

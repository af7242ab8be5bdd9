/*
 * Package-private unchecked exception holding a message and, through the second constructor, a
 * cause.
 */
package coldfusion.license.ngl.lps;

@SuppressWarnings("serial")
class LpsRegistrationException extends RuntimeException {
    public LpsRegistrationException(String s) {
        super(s);
    }

    public LpsRegistrationException(String s, Throwable cause) {
        super(s, cause);
    }
}

/*
 * Unchecked, package-private exception carrying a message and optionally an underlying cause.
 */
package coldfusion.license.ngl.lps;

@SuppressWarnings("serial")
class LpsConnectException extends RuntimeException {
    public LpsConnectException(String s) {
        super(s);
    }

    public LpsConnectException(String s, Throwable cause) {
        super(s, cause);
    }
}

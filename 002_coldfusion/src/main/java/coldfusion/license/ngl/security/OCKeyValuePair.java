/*
 * Immutable pair of a signature's name and its value, as NGLUtil builds them from signature
 * objects and operating-config payloads.
 */
package coldfusion.license.ngl.security;

/** One named signature value, such as signature1. */
public class OCKeyValuePair {

    private final String key;
    private final String value;

    public OCKeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Jackson bean pairing the customer's signed values with a map from signature name to signature;
 * unknown fields are skipped.
 */
package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/** The customer-signed values of a connected-mode profile response, with their signatures. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerCertSignedValues {

    /**
     * Kept as a generic map, so Jackson fills it with nested maps, lists, strings, numbers and
     * booleans as the JSON has them, and readers must cast each value.
     */
    private Map<String, Object> values;
    private Map<String, String> signatures;

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, String> getSignatures() {
        return signatures;
    }

    public void setSignatures(Map<String, String> signatures) {
        this.signatures = signatures;
    }
}

/*
 * Jackson bean of two parts: the signed values as an AdobeCertValues and a map from signature name
 * to signature; unknown fields are skipped.
 */
package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/** The vendor-signed values of a connected-mode profile response, with their signatures. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdobeCertSignedValues {

    private AdobeCertValues values;
    /**
     * Left null when the JSON has no signatures field.
     */
    private Map<String, String> signatures;

    public AdobeCertValues getValues() {
        return values;
    }

    public void setValues(AdobeCertValues values) {
        this.values = values;
    }

    public Map<String, String> getSignatures() {
        return signatures;
    }

    public void setSignatures(Map<String, String> signatures) {
        this.signatures = signatures;
    }
}

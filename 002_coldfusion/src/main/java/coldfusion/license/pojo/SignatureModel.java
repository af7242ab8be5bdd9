package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One signature of a licensing-server response: the certificate id (key) and the signature. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignatureModel {

    String key;
    String signature;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}

/*
 * Models the JSON response to an activation request: a "data" object with request id, scenario
 * key, time, mode and identifier, plus a signatures list beside it. Jackson fills it through the
 * no-argument constructors and setters and skips unknown keys at both levels. The five-argument
 * constructor builds the data object in one call and leaves signatures null. Keys are written
 * alphabetically: data before signatures, and identifier, mode, requestId, scenarioKey, time
 * inside data.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class LambdaLicenseActivateResponsePojo {

    /**
     * Ties this field to the "data" key rather than its Java name.
     */
    @JsonProperty("data")
    LambdaLicenseActivateResponsePojoData lambdaLicenseActivateResponsePojoData;

    List<SignatureModel> signatures;

    //Constructor for use with Jackson
    public LambdaLicenseActivateResponsePojo() {

    }

    public List<SignatureModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<SignatureModel> signatures) {
        this.signatures = signatures;
    }

    public LambdaLicenseActivateResponsePojo(String requestId, String scenarioKey, Long time, String mode, String identifier) {
        setLambdaLicenseActivateResponsePojoData(new LambdaLicenseActivateResponsePojoData(requestId, scenarioKey, time, mode, identifier));
    }

    public LambdaLicenseActivateResponsePojoData getLambdaLicenseActivateResponsePojoData() {
        return lambdaLicenseActivateResponsePojoData;
    }

    public void setLambdaLicenseActivateResponsePojoData(LambdaLicenseActivateResponsePojoData lambdaLicenseActivateResponsePojoData) {
        this.lambdaLicenseActivateResponsePojoData = lambdaLicenseActivateResponsePojoData;
    }

    /**
     * Non-static inner class, so each instance is bound to an enclosing response; outside this
     * class it is created as outer.new LambdaLicenseActivateResponsePojoData().
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPropertyOrder(alphabetic = true)
    public class LambdaLicenseActivateResponsePojoData {

        String requestId;
        String scenarioKey;
        Long time;
        String mode;
        String identifier;

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getScenarioKey() {
            return scenarioKey;
        }

        public void setScenarioKey(String scenarioKey) {
            this.scenarioKey = scenarioKey;
        }

        public Long getTime() {
            return time;
        }

        public void setTime(Long time) {
            this.time = time;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public LambdaLicenseActivateResponsePojoData() {
        }

        /**
         * Copies each argument through its setter; a null argument is stored as null.
         */
        public LambdaLicenseActivateResponsePojoData(String requestId, String scenarioKey, Long time, String mode, String identifier) {

            setRequestId(requestId);
            setScenarioKey(scenarioKey);
            setTime(time);
            setMode(mode);
            setIdentifier(identifier);
        }
    }
}

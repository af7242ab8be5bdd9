/*
 * Models the JSON response to a license activation: a "data" object with identifier, request id,
 * scenario key, optional scenario type, time and usage config, plus a signatures list beside it.
 * Jackson fills it through the no-argument constructors and setters and skips unknown keys at both
 * levels. The four-argument constructor builds the data object directly and leaves time, config
 * and signatures null. Output keys are sorted alphabetically, so inside data they run config,
 * identifier, requestId, scenarioKey, scenarioType, time.
 */
package coldfusion.license.pojo;

import coldfusion.license.UsageAnalytics.utils.ScenarioType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class LicenseActivateResponsePojo {


    /**
     * Binds this field to the "data" key rather than its Java name.
     */
    @JsonProperty("data")
    LicenseActivateResponsePojoData licenseActivateResponsePojoData;

    List<SignatureModel> signatures;

    //Constructor for use with Jackson
    public LicenseActivateResponsePojo() {

    }

    public List<SignatureModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<SignatureModel> signatures) {
        this.signatures = signatures;
    }

    public LicenseActivateResponsePojo(String identifier, String requestId, String scenarioKey, ScenarioType scenarioType) {
        setLicenseActivateResponsePojoData(new LicenseActivateResponsePojoData(identifier, requestId, scenarioKey, scenarioType));
    }

    public LicenseActivateResponsePojoData getLicenseActivateResponsePojoData() {
        return licenseActivateResponsePojoData;
    }

    public void setLicenseActivateResponsePojoData(LicenseActivateResponsePojoData licenseActivateResponsePojoData) {
        this.licenseActivateResponsePojoData = licenseActivateResponsePojoData;
    }

    /**
     * Non-static inner class: each instance keeps a reference to an enclosing response, so outside
     * this class it is made as outer.new LicenseActivateResponsePojoData().
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPropertyOrder(alphabetic = true)
    public class LicenseActivateResponsePojoData {
        String identifier;
        String requestId;
        String scenarioKey;

        /**
         * Only this property is left out when null. The other data properties are written even
         * when null, unless the mapper is configured otherwise.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        ScenarioType scenarioType;
        Long time;
        UsageConfigModel config;

        public UsageConfigModel getConfig() {
            return config;
        }

        public void setConfig(UsageConfigModel config) {
            this.config = config;
        }

        /**
         * Builds a fresh UsageConfigModel from the two values and replaces any earlier config. It
         * takes two parameters, so Jackson binds "config" through the one-argument overload
         * instead.
         */
        public void setConfig(Boolean requireUsage, Integer logFrequencyInHrs) {
            this.config = new UsageConfigModel(requireUsage, logFrequencyInHrs);
        }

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

        public ScenarioType getScenarioType() {
            return scenarioType;
        }

        public void setScenarioType(ScenarioType scenarioType) {
            this.scenarioType = scenarioType;
        }

        public LicenseActivateResponsePojoData() {
        }

        /**
         * Sets four of the six fields, leaving time and config null; a null scenarioType also
         * keeps that key out of the output.
         */
        public LicenseActivateResponsePojoData(String identifier, String requestId, String scenarioKey, ScenarioType scenarioType) {
            setIdentifier(identifier);
            setRequestId(requestId);
            setScenarioKey(scenarioKey);
            setScenarioType(scenarioType);
        }
    }
}

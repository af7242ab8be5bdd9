/*
 * Models a JSON activation-validation response: a "data" object holding the identifier, request
 * id, active flag, time and usage config, with a signatures list beside it. Jackson fills it
 * through the no-argument constructors and setters. Code that builds a reply uses the
 * three-argument constructor, which creates the nested data object and leaves time, config and
 * signatures null until their setters run. Properties are written in alphabetical order at both
 * levels.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder(alphabetic = true)
public class ActivationValidateResponseModel {

    /**
     * Maps this field to the JSON key "data", so the outer object carries the keys data and
     * signatures.
     */
    @JsonProperty("data")
    ActivationValidateResponseModelData activationValidateResponseModelData;

    List<SignatureModel> signatures;

    //Constructor for use with Jackson
    public ActivationValidateResponseModel()
    {

    }

    public List<SignatureModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<SignatureModel> signatures) {
        this.signatures = signatures;
    }

    public ActivationValidateResponseModel(String identifier, String requestId, Boolean isActive)
    {
        setActivationValidateResponseModelData(new ActivationValidateResponseModelData(identifier, requestId, isActive));
    }

    public ActivationValidateResponseModelData getActivationValidateResponseModelData() {
        return activationValidateResponseModelData;
    }

    public void setActivationValidateResponseModelData(ActivationValidateResponseModelData activationValidateResponseModelData) {
        this.activationValidateResponseModelData = activationValidateResponseModelData;
    }

    /**
     * Non-static inner class: each instance holds a reference to an enclosing response, so outside
     * the outer class it is created as outer.new ActivationValidateResponseModelData(). Unknown
     * keys inside "data" are skipped. The outer class declares no such rule, so unknown top-level
     * keys follow the mapper's own setting.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPropertyOrder(alphabetic = true)
    public class ActivationValidateResponseModelData {
        String identifier;
        String requestId;

        /**
         * Named "active" so the field agrees with the getActive/setActive pair, which Jackson also
         * maps to "active"; in alphabetical output this key comes first.
         */
        @JsonProperty("active")
        Boolean isActive;
        Long time;
        UsageConfigModel config;

        public UsageConfigModel getConfig() {
            return config;
        }

        public void setConfig(UsageConfigModel config) {
            this.config = config;
        }

        /**
         * Builds a new UsageConfigModel from the two values and replaces any config already set.
         * It takes two parameters, so it is not a bean setter, and Jackson binds "config" through
         * the one-argument overload.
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

        public Boolean getActive() {
            return isActive;
        }

        public void setActive(Boolean active) {
            isActive = active;
        }

        public Long getTime() {
            return time;
        }

        public void setTime(Long time) {
            this.time = time;
        }

        public ActivationValidateResponseModelData() {
        }

        /**
         * Sets only the three given fields; time and config stay null.
         */
        public ActivationValidateResponseModelData(String identifier, String requestId, Boolean isActive) {
            setIdentifier(identifier);
            setRequestId(requestId);
            setActive(isActive);
        }

    }
}

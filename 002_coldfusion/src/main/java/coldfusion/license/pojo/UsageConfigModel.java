/*
 * Holds a requireUsage flag and a logging interval in hours for a request as a Jackson bean. Null
 * fields are left out of the output, and properties are written in alphabetical order.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
public class UsageConfigModel {
    String requestId;
    Boolean requireUsage;
    Integer logFrequencyInHrs;

    /**
     * Defaults to requireUsage true and an interval of 1, while requestId stays null and is
     * therefore omitted.
     */
    public UsageConfigModel() {
        this.requireUsage = true;
        this.logFrequencyInHrs = 1;
    }

    /**
     * A null argument drops that property from the output instead of falling back to the defaults.
     */
    public UsageConfigModel(Boolean requireUsage, Integer logFrequencyInHrs) {
        this.requireUsage = requireUsage;
        this.logFrequencyInHrs = logFrequencyInHrs;
    }

    public UsageConfigModel(String requestId, Boolean requireUsage, Integer logFrequencyInHrs) {
        this.requestId = requestId;
        this.requireUsage = requireUsage;
        this.logFrequencyInHrs = logFrequencyInHrs;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Boolean getRequireUsage() {
        return requireUsage;
    }

    public void setRequireUsage(Boolean requireUsage) {
        this.requireUsage = requireUsage;
    }

    public Integer getLogFrequencyInHrs() {
        return logFrequencyInHrs;
    }

    public void setLogFrequencyInHrs(Integer logFrequencyInHrs) {
        this.logFrequencyInHrs = logFrequencyInHrs;
    }
}

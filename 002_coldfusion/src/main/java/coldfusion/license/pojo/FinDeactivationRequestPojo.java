/*
 * Carries the identifiers and request ids of a deactivation request as a Jackson bean. Unknown
 * JSON properties are skipped when reading, and properties are written in alphabetical order.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class FinDeactivationRequestPojo {
    /**
     * Protected fields can be reached directly by subclasses and by classes in the same package.
     */
    protected String identifier;
    protected String identifier_2;
    protected String requestId;
    /**
     * No inclusion rule is declared here, so null fields follow the mapper's default.
     */
    protected String previousRequestId;

    public String getPreviousRequestId() {
        return previousRequestId;
    }

    public void setPreviousRequestId(String previousRequestId) {
        this.previousRequestId = previousRequestId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier_2() {
        return identifier_2;
    }

    public void setIdentifier_2(String identifier_2) {
        this.identifier_2 = identifier_2;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}

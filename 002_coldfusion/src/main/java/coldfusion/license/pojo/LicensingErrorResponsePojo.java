/*
 * Jackson bean filled through its setters; fields the body lacks stay null and extra fields are
 * skipped. The error code is kept as a string, so leading zeros and non-numeric codes survive.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The licensing server's error body: {"errorCode":"101010","message":"..."}; the codes are those of
 * LicensingErrorCodes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicensingErrorResponsePojo {

    String errorCode;
    String message;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

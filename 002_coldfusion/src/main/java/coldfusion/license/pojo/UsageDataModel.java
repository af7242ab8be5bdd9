/*
 * Jackson bean of one usage entry, read and written through its getters and setters; unknown
 * fields are skipped when reading.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One usage log entry: {"no":..., "status":..., "timestamp":...}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UsageDataModel {

    /**
     * A boxed Long, so an entry without a number stays null instead of 0.
     */
    Long no;
    String status;
    String timestamp;

    public Long getNo() {
        return no;
    }

    public void setNo(Long no) {
        this.no = no;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}

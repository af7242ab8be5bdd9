/*
 * Holds the settings of one code-profiling session as a mutable value: an id, a level, start and
 * stop times, the owning instance id and a response-time threshold. The constructor fills every
 * field, and each field has a matching getter and setter. Nothing is validated or derived from the
 * stored values.
 */
package coldfusion.monitor.es;

public class CodeProfilingRecord {

    private String profilingId;
    private String profileLevel;
    /**
     * Only the long values are stored here; this class fixes no unit for the times or for the
     * threshold.
     */
    private long startTime;
    private long stopTime;
    private String instanceId;
    private long responseTimeThreshold;

    /**
     * @return the responseTimeThreshold
     */
    public long getResponseTimeThreshold() {
        return responseTimeThreshold;
    }

    /**
     * @param responseTimeThreshold the responseTimeThreshold to set
     */
    public void setResponseTimeThreshold(long responseTimeThreshold) {
        // Can be changed after construction; the other fields have setters too, so a record is not
        // immutable.
        this.responseTimeThreshold = responseTimeThreshold;
    }

    /**
     * Arguments are stored exactly as given, so null strings are accepted and stopTime is not
     * checked against startTime.
     */
    public CodeProfilingRecord(String profilingId, String profileLevel, long startTime, long stopTime, String instanceId, long responseTimeThreshold) {
        this.profilingId = profilingId;
        this.profileLevel = profileLevel;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.instanceId = instanceId;
        this.responseTimeThreshold = responseTimeThreshold;
    }

    public String getProfilingId() {
        return this.profilingId;
    }
    public void setProfilingId(String profilingId) {
        this.profilingId = profilingId;
    }
    public String getProfileLevel() {
        return this.profileLevel;
    }
    public void setProfileLevel(String profileLevel) {
        this.profileLevel = profileLevel;
    }
    public long getStartTime() {
        return this.startTime;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public long getStopTime() {
        return this.stopTime;
    }
    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }
    public String getInstanceId() {
        return this.instanceId;
    }
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}

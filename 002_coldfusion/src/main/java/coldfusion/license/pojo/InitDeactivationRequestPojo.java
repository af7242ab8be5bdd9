/*
 * Holds a request that starts a deactivation: two identifiers, a request id, a deactivation id and
 * a request time, written in alphabetical key order and tolerant of unknown keys when read.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonPropertyOrder(alphabetic=true)
public class InitDeactivationRequestPojo {
	private String identifier;
	private String identifier_2;
	/**
	 * Under Jackson's default visibility these non-public fields are reached only through
	 * accessors, so the JSON names come from the getter and setter names (requestId,
	 * deactivationId, timestamp).
	 */
	protected String request_id;
	protected String deactivation_id;
	/**
	 * Primitive, so it reads 0 until setTimestamp is called.
	 */
	protected long request_time;
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setIdentifier_2(String identifier_2) {
		this.identifier_2 = identifier_2;
	}

	public String getRequestId() {
		return request_id;
	}
	
	public void setRequestId(String requestId) {
		this.request_id = requestId;
	}
	
	public String getDeactivationId() {
		return deactivation_id;
	}
	
	public void setDeactivationId(String deactivationId) {
		this.deactivation_id = deactivationId;
	}
	
	public long getTimestamp() {
		return request_time;
	}
	
	public void setTimestamp(long timestamp) {
		this.request_time = timestamp;
	}
}

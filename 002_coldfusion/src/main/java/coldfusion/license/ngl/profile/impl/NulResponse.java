/*
 * Response body bound by Jackson that carries an ASNP and a Workflow; JSON properties without a
 * matching field are ignored.
 */
package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NulResponse {
	private ASNP asnp;
	private Workflow workflow; 
	
	public ASNP getAsnp() {
		return asnp;
	}
	public void setAsnp(ASNP asnp) {
		this.asnp = asnp;
	}
	public Workflow getWorkflow() {
		return workflow;
	}
	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}
	
}

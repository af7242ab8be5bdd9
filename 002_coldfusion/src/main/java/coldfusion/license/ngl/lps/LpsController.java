/*
 * Polls the licensing profile server for an ASNP and turns the reply into Java objects. A poll
 * request is built from the registration ID, an optional account ID and the secondary device ID,
 * serialized to JSON with a shared Jackson mapper and posted with a per-call request ID. The reply
 * must pass signature verification; it is then stored raw and mapped to LpsPollResponse, whose
 * getAsnpObject parses the embedded ASNP string on demand. Most failures come back as null, but
 * serialization errors and ASNP parse errors throw.
 */
package coldfusion.license.ngl.lps;

import coldfusion.license.ngl.config.APIConsumerConfig;
import coldfusion.license.ngl.config.AdobeEndpointConfig;
import coldfusion.license.ngl.device.DeviceManagerFactory;
import coldfusion.license.ngl.profile.ProfileManagerFactory;
import coldfusion.license.ngl.profile.impl.ASNP;
import coldfusion.license.ngl.profile.impl.NulResponse;
import coldfusion.license.ngl.security.LpsSignUtils;
import coldfusion.license.ngl.storage.StorageManagerFactory;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.license.ngl.util.ProxyAwareHttpClient;
import coldfusion.util.RB;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.restfb.json.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public enum LpsController {

	INSTANCE;
	/**
	 * One mapper handles request serialization and both levels of response parsing, including the
	 * parsing inside the nested response class.
	 */
	private static final ObjectMapper mapper;

	static{
		 mapper = new ObjectMapper();
	}


	/**
	 *  Initial poll to the licensing server, which responds to the request
	 *  with an ASNP (or an error if the profile is unavailable).
	 * @param registrationId
	 */
	public LpsPollResponse getInitialASNP(String registrationId) throws Exception {
		// An initial poll is getASNP called without an account ID.
		return getASNP(registrationId, null);
	}

	/**
	 * Subsequent poll to the licensing server, which responds to the request
	 * with an ASNP (or an error if the profile is unavailable).
	 * @param registrationId
	 * @param accountId
	 */
	public LpsPollResponse getASNP(String registrationId, String accountId) throws Exception {
		// Without a registration ID no request is sent and the caller gets null.
		if(registrationId == null || registrationId.length() == 0)
			return null;

		String lpsPollUri = AdobeEndpointConfig.INSTANCE.getLpsPollEndpoint();
		NGLLogUtil.logDebug("LPS Poll Url: " + lpsPollUri, false);

		LpsPollRequest lpsPollRequest = null;

		// A non-empty account ID makes this a SUBSEQUENT poll; otherwise it is INITIAL and the
		// account field is sent as an empty string rather than omitted.
		if(accountId != null && accountId.length() != 0){
			lpsPollRequest = createLpsPollRequestObject(PollType.SUBSEQUENT, registrationId, accountId);
		}else{
			lpsPollRequest = createLpsPollRequestObject(PollType.INITIAL, registrationId, "");
		}

		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		headers.put("x-request-id", UUID.randomUUID().toString());
        headers.put("x-api-key", APIConsumerConfig.INSTANCE.getApiKey());

		// Serialization runs outside the try block, so a JsonProcessingException here reaches the
		// caller instead of becoming a null return.
		String requestBody = mapper.writeValueAsString(lpsPollRequest);
		try {
			String response = ProxyAwareHttpClient.sendPostRequest(lpsPollUri, requestBody, headers);
			NGLLogUtil.logDebug("LPS Poll Response: " + response, false);

			JsonObject responseObject = new JsonObject(response);
            boolean signatureValid = LpsSignUtils.verifySignature(responseObject);
            // An unverified reply is dropped before it is stored or mapped.
            if(!signatureValid) {
                NGLLogUtil.logError(RB.getString(NGLLogUtil.class, "NGL.Lps.signature.mismatch"));
                return null;
            }
            NGLLogUtil.logDebug("Signature validation successful", false);

			// Save the response with key for a later use.
			StorageManagerFactory.INSTANCE.getStorageManager().saveASNP(
					ProfileManagerFactory.INSTANCE.getProfileManager().getAsnpKey()
							+ "response", response);

			// Mapping happens only after the raw text is saved, so a reply that then fails to map
			// is still stored.
			LpsPollResponse lpsPollResponse = mapper.readValue(response, LpsPollResponse.class);
			return lpsPollResponse;
		} catch (IOException e) {
			// Any IOException from sending or from mapping is logged and turned into a null
			// result.
			NGLLogUtil.logError("Adobe licensing server response is null or empty");
			return null;
		}
	}

	private LpsPollRequest createLpsPollRequestObject(PollType pollType, String registrationId, String accountIdent){
		LpsPollRequest lpsPollRequest = new LpsPollRequest();

		lpsPollRequest.setPollType(pollType);
		lpsPollRequest.setDeviceId(DeviceManagerFactory.INSTANCE.getDeviceManager().getSecondaryDeviceID());
		lpsPollRequest.setRegistrationId(registrationId);
		lpsPollRequest.setAccountIdent(accountIdent);
		// This builder always sends an empty current ASNP ID.
		lpsPollRequest.setCurrentAsnpId("");
		return lpsPollRequest;
	}
	/**
	 * Request body; under Jackson's bean rules its getters yield the JSON fields deviceId,
	 * registrationId, currentAsnpId, accountIdent and pollType.
	 */
	private static class LpsPollRequest {
		private String deviceId;
		private String registrationId;
		private String currentAsnpId;
		private String accountIdent;
		private PollType pollType;
		public String getDeviceId() {
			return deviceId;
		}
		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}
		public String getRegistrationId() {
			return registrationId;
		}
		public void setRegistrationId(String registrationId) {
			this.registrationId = registrationId;
		}
		public String getCurrentAsnpId() {
			return currentAsnpId;
		}
		public void setCurrentAsnpId(String currentAsnpId) {
			this.currentAsnpId = currentAsnpId;
		}
		public String getAccountIdent() {
			return accountIdent;
		}

		public void setAccountIdent(String accountIdent) {
			this.accountIdent = accountIdent;
		}

		public PollType getPollType() {
			return pollType;
		}

		public void setPollType(PollType pollType) {
			this.pollType = pollType;
		}
	}

	/**
	 * 	This represents the response from Licensing Profile Server.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class LpsPollResponse {

		private int httpCode;
		private String httpMessage;
		private String asnp;
		/**
		 * Bound through setAsnpReceived, so under Jackson's naming the JSON property is
		 * asnpReceived.
		 */
		private boolean isAsnpReceived;
		private String activationStatus;
		private String emailId;

		public String getEmailId() {
			return emailId;
		}

		public void setEmailId(String emailId) {
			this.emailId = emailId;
		}

		public int getHttpCode() {
			return httpCode;
		}

		public void setHttpCode(int httpCode) {
			this.httpCode = httpCode;
		}

		public String getHttpMessage() {
			return httpMessage;
		}

		public void setHttpMessage(String httpMessage) {
			this.httpMessage = httpMessage;
		}

		/**
		 * The asnp field holds JSON text that is parsed a second time into NulResponse. Parsing
		 * happens only when the HTTP code is 200; a missing payload gives null, while malformed
		 * text throws an unchecked exception.
		 */
		public ASNP getAsnpObject() {
			if (getHttpCode() == 200) {
				String asnpValue = getAsnp();
				NGLLogUtil.logDebug("ASNP String: " + asnpValue, false);
				NulResponse nulResponse = null;
				try {
					nulResponse = mapper.readValue(asnpValue, NulResponse.class);
					ASNP asnp = nulResponse.getAsnp();
					if(asnp != null){
						return asnp;
					}else{
						NGLLogUtil.logError("Payload object is null.");
						return null;
					}
				} catch (JsonProcessingException e) {
					throw new RuntimeException(e);
				}
			} else {
				return null;
			}
		}

		public String getAsnp() {
			return asnp;
		}

		public void setAsnp(String asnp) {
			this.asnp = asnp;
		}

		public boolean isAsnpReceived() {
			return isAsnpReceived;
		}

		public void setAsnpReceived(boolean asnpReceived) {
			isAsnpReceived = asnpReceived;
		}

		public String getActivationStatus() {
			return activationStatus;
		}

		public void setActivationStatus(String activationStatus) {
			this.activationStatus = activationStatus;
		}


	}

	/**
	 * Serialized by name, so the request carries INITIAL or SUBSEQUENT.
	 */
	private enum PollType {
		INITIAL,
		SUBSEQUENT
	}
}

package coldfusion.license.ngl.lps;

import coldfusion.license.ngl.config.APIConsumerConfig;
import coldfusion.license.ngl.config.AdobeEndpointConfig;
import coldfusion.license.ngl.config.NULNGLAppConfig;
import coldfusion.license.ngl.device.DeviceManagerFactory;
import coldfusion.license.ngl.os.OSManagerFactory;
import coldfusion.license.ngl.security.LpsSignUtils;
import coldfusion.license.ngl.util.DateFormatter;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.license.ngl.util.ProxyAwareHttpClient;
import coldfusion.license.ngl.util.SessionUtil;
import coldfusion.util.RB;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.restfb.json.JsonException;
import com.restfb.json.JsonObject;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * This class is responsible for registering CF with License Portal Services (LPS).
 * The registration request is sent to the configured registration endpoint and the
 * signature of the response is verified before it is returned.
 */
public class RegisterCF {

    // ObjectMapper instance for JSON serialization and deserialization
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Registers CF with LPS.
     *
     * @param registrationId The registration ID sent to LPS.
     * @return The response from LPS.
     * @throws LpsConnectException if there is an error connecting to the LPS service.
     * @throws LpsRegistrationException if there is an error with LPS registration.
     * @throws Exception for any other exceptions that occur during the registration process.
     */
    public String registerCF(String registrationId) throws Exception {
        // Stays null until the POST returns, so the catch blocks log the exception message when no
        // response body was received.
        String response = null;
        // Retrieve the Registration endpoint from the configuration
        String lpsRegisterUri = AdobeEndpointConfig.INSTANCE.getCFRegistrationEndpoint();
        // Create a new LpsRequest object with the provided registration ID
        LpsRequest lpsRequest = createLpsRequestObject(registrationId);

        NGLLogUtil.logDebug("CF Registration URL: "+lpsRegisterUri,false);
        // The same request id is sent as the x-request-id header, so this log line can be matched
        // to that request.
        NGLLogUtil.logDebug("CF Registration Request ID: "+lpsRequest.getRequestId(),false);
        // Prepare the HTTP request headers
        Map<String, String> headers = prepareRequestHeaders(lpsRequest);
        // Building the request and headers happens outside this try, so failures there propagate
        // unwrapped rather than as LpsRegistrationException.
        try {
            // Serialize the LpsRequest object to a JSON string
            String requestBody = mapper.writeValueAsString(lpsRequest);
            // Send the POST request to LPS
            response = ProxyAwareHttpClient.sendPostRequest(lpsRegisterUri, requestBody, headers);
            // Parse the response into a JsonObject for easy access
            JsonObject responseObject = new JsonObject(response);
            // Validate http error code on LPS server related to registration failure
            if (responseObject.has("httpCode") && responseObject.getInt("httpCode")!= 200 && responseObject.has("httpMessage")){
                // A non-200 httpCode counts as a failure only when httpMessage is also present. An
                // empty message is replaced by the generic otherError text.
                String errorMessage = responseObject.getString("httpMessage").isEmpty() ? RB.getString(NGLLogUtil.class, "NGL.Lps.otherError") : responseObject.getString("httpMessage");
                throw new LpsRegistrationException(errorMessage);
            }
            // Verify the signature of the response
            boolean signatureValid = LpsSignUtils.verifySignature(responseObject);
            // Error bodies are rejected before this point, so only responses that pass the
            // httpCode check are signature-verified. The string returned is exactly the one that
            // was verified.
            if (!signatureValid) {
                throw new LpsRegistrationException(RB.getString(NGLLogUtil.class, "NGL.Lps.signature.mismatch"));
            }
            // The full response is logged only after its signature has been accepted.
            NGLLogUtil.logDebug("CF Registration Response: " + response,false);
            return response;
        } catch (ConnectException | ConnectTimeoutException e) {
            // Handle connection errors specifically
            NGLLogUtil.logDebug("CF Registration Failed: " + (response != null ? response : e.getMessage()),false);
            NGLLogUtil.logError("NGL.Lps.connectionError", e, true);
            throw new LpsConnectException(RB.getString(NGLLogUtil.class, "NGL.Lps.connectionError"), e);
        } catch (JsonException e) {
            // Handle JSON parsing errors
            NGLLogUtil.logDebug(RB.getString(NGLLogUtil.class, "NGL.Lps.invalidJsonResponse", response),false);
            // Reached when the body is not valid JSON, or when httpCode or httpMessage has a type
            // that getInt or getString cannot read.
            NGLLogUtil.logError("NGL.Lps.otherError", e, true);
            throw new LpsRegistrationException(RB.getString(NGLLogUtil.class, "NGL.Lps.otherError"), e);
        } catch (Exception e) {
            // Handle any other exceptions
            NGLLogUtil.logDebug("CF Registration Failed: " + (response != null ? response : e.getMessage()),false);
            NGLLogUtil.logError("NGL.Lps.otherError", e, true);
            throw new LpsRegistrationException(RB.getString(NGLLogUtil.class, "NGL.Lps.otherError"), e);
        }
    }

    /**
     * Prepares the HTTP request headers for the LPS registration request.
     *
     * @param lpsRequest The LpsRequest object containing the request details.
     * @return A map of headers to be used in the HTTP request.
     */
    private static Map<String, String> prepareRequestHeaders(LpsRequest lpsRequest) {
        // HashMap keeps no order, so the headers may be sent in any sequence.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-request-id", lpsRequest.getRequestId());
        headers.put("x-api-key", APIConsumerConfig.INSTANCE.getApiKey());
        return headers;
    }

    /**
     * Creates an LpsRequest object using the provided registration ID.
     *
     * @param registrationId The registration ID for the request.
     * @return A populated LpsRequest object.
     */
    private static LpsRequest createLpsRequestObject(String registrationId) {

        // Create the main LpsRequest object
        LpsRequest lpsRequest = new LpsRequest();
        // The registration id is not checked here; null or empty values go into the request as
        // given.
        lpsRequest.setRegistrationId(registrationId);

        // Preparing app details
        LpsRequest.AppDetailsDTO appDetailsDTO = new LpsRequest.AppDetailsDTO();

        // These literal identifiers and versions are sent unchanged on every registration.
        appDetailsDTO.setNglAppId("ColdFusion1");

        // The version of the NGL app integrated with the NGL Library.
        appDetailsDTO.setNglAppVersion(NULNGLAppConfig.NGL_APP_VERSION);
        appDetailsDTO.setLocale(NULNGLAppConfig.getCurrentLocale());

        // A session id is generated each time a request object is built, so every registration
        // call carries its own.
        appDetailsDTO.setSessionId(SessionUtil.INSTANCE.generateSessionId());
        appDetailsDTO.setNglLibRuntimeMode("NAMED_USER_ONLINE");
        appDetailsDTO.setNglLibVersion("1.0.0.1");
        appDetailsDTO.setAppNameForLocale("ColdFusion");
        appDetailsDTO.setAppVersionForLocale(NULNGLAppConfig.APP_VERSION_FOR_LOCALE);

        // Preparing device details
        LpsRequest.DeviceDetailsDTO deviceDetailsDTO = new LpsRequest.DeviceDetailsDTO();

        // The device and OS managers are fetched from their factories again for each field rather
        // than held in a local.
        deviceDetailsDTO.setDeviceId(DeviceManagerFactory.INSTANCE.getDeviceManager().getSecondaryDeviceID());

        deviceDetailsDTO.setDeviceName(DeviceManagerFactory.INSTANCE.getDeviceManager().getDeviceName());

        deviceDetailsDTO.setOsUserId(OSManagerFactory.INSTANCE.getOSManager().getOSUserID());

        deviceDetailsDTO.setOsName(OSManagerFactory.INSTANCE.getOSManager().getOS());
        deviceDetailsDTO.setOsVersion(OSManagerFactory.INSTANCE.getOSManager().getOSVersion());

        // Whether the VDI marker exists on the device
        deviceDetailsDTO.setEnableVdiMarkerExists(OSManagerFactory.INSTANCE.getOSManager().getEnableVdiMarkerExists());

        // Current date and time in ISO 8601 format
        deviceDetailsDTO.setCurrentDate(DateFormatter.INSTANCE.getCurrentISO8601FormattedDateTime());

        deviceDetailsDTO.setEmbeddedBrowserVersion("1.0");

        // Set the app and device details in the main request object
        lpsRequest.setAppDetails(appDetailsDTO);
        // Both detail objects must be attached before return, or they are missing from the
        // serialized body.
        lpsRequest.setDeviceDetails(deviceDetailsDTO);
        return lpsRequest;
    }

}

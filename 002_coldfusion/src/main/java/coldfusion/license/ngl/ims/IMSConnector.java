/*
 * Builds the browser URL for the IMS authorize endpoint for an ACTIVATION or DEACTIVATION request.
 * The single enum instance keeps no state. Each call hashes the device identifiers and takes a
 * redirect URI for the request type from the endpoint configuration. It then resolves the
 * authorize path against the configured IMS root, appends fixed query parameters in a set order
 * and logs the result at debug level.
 */
package coldfusion.license.ngl.ims;

import coldfusion.license.ngl.config.APIConsumerConfig;
import coldfusion.license.ngl.config.AdobeEndpointConfig;
import coldfusion.license.ngl.config.NULNGLAppConfig;
import coldfusion.license.ngl.security.EncoderDecoder;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.log.CFLogs;

import java.net.URI;
import java.net.URISyntaxException;

public enum IMSConnector {
	INSTANCE;	
	
	private static final String IMS_AUTHORIZE_ENDPOINT = "/ims/authorize/v3";
	private static final String IMS_CLIENT_ID_KEY = "client_id"; 
	private static final String IMS_RESPONSE_TYPE_KEY = "response_type"; 
	private static final String IMS_HASHED_DEVICE_ID_KEY = "hashed_device_id"; 
	private static final String IMS_DEVICE_NAME_KEY = "device_name";
	private static final String IMS_SCOPE_KEY = "scope";
	private static final String IMS_REDIRECT_URI_KEY = "redirect_uri";
	private static final String IMS_LOCALE_KEY = "locale";
	private static final String IMS_RESPONSE_TYPE_VALUE="device";
	private static final String IMS_DEVICE_NAME_VALUE="ColdFusion";
	/**
	 * Two scopes are requested together, separated by a comma.
	 */
	private static final String IMS_SCOPE_VALUE="AdobeID,openid";
	/**
	 * This constructs the fully qualified URI of the IMS Authorize endpoint.
	 * 
	 * @return	The URI of IMS Authorize endpoint in string form.
	 */
	public String getImsAuthorizeEndpoint(String deviceId, String registrationId, ImsAuthUrlType imsAuthUrlType) {
		String rootImsUrl = AdobeEndpointConfig.INSTANCE.getImsRootEndpoint();
		// The device ID alone is hashed with SHA-256 and sent as hashed_device_id; the device ID
		// joined directly to the registration ID, with no separator, is hashed with SHA-512 and
		// passed into the redirect URI.
		String hashedDeviceId = EncoderDecoder.generateBase64UrlEncodedHashString(deviceId, "SHA-256");
		String hashedLpsId = EncoderDecoder.generateBase64UrlEncodedHashString(deviceId + registrationId, "SHA-512");
		String imsRedirectUri = null;
		switch (imsAuthUrlType) {
			case ACTIVATION:
				imsRedirectUri = AdobeEndpointConfig.INSTANCE.getImsActivationRedirectRootEndpoint(hashedLpsId, APIConsumerConfig.INSTANCE.getApiKey());
				break;
			case DEACTIVATION:
				imsRedirectUri = AdobeEndpointConfig.INSTANCE.getImsDeactivationRedirectRootEndpoint(hashedLpsId, APIConsumerConfig.INSTANCE.getApiKey());
				break;
			// Any other type is rejected before the URL is built; a null type fails in the switch
			// with a NullPointerException.
			default:
				throw new IllegalArgumentException("Invalid IMS Auth URL type");
		}


		try {
			// The authorize path starts with a slash, so resolving it replaces any path on the
			// root: a root whose path is /base/ still yields the path /ims/authorize/v3.
			String imsAuthorizeEndpoint = new URI(rootImsUrl).resolve(IMS_AUTHORIZE_ENDPOINT).toString();
			StringBuilder imsAdobeLoginUrl = new StringBuilder(imsAuthorizeEndpoint);
			imsAdobeLoginUrl.append("?");
			imsAdobeLoginUrl.append(IMS_CLIENT_ID_KEY);
			imsAdobeLoginUrl.append("=");
			imsAdobeLoginUrl.append(APIConsumerConfig.INSTANCE.getImsClientId());
			imsAdobeLoginUrl.append("&");
			imsAdobeLoginUrl.append(IMS_LOCALE_KEY);
			imsAdobeLoginUrl.append("=");
			imsAdobeLoginUrl.append(NULNGLAppConfig.getCurrentLocale());
			imsAdobeLoginUrl.append("&");
			imsAdobeLoginUrl.append(IMS_RESPONSE_TYPE_KEY);
			imsAdobeLoginUrl.append("=");
			imsAdobeLoginUrl.append(IMS_RESPONSE_TYPE_VALUE);
			imsAdobeLoginUrl.append("&");
			imsAdobeLoginUrl.append(IMS_HASHED_DEVICE_ID_KEY);
			imsAdobeLoginUrl.append("=");
			imsAdobeLoginUrl.append(hashedDeviceId);
			imsAdobeLoginUrl.append("&");
			imsAdobeLoginUrl.append(IMS_DEVICE_NAME_KEY);
			imsAdobeLoginUrl.append("=");
			imsAdobeLoginUrl.append(IMS_DEVICE_NAME_VALUE);
			imsAdobeLoginUrl.append("&");
			imsAdobeLoginUrl.append(IMS_SCOPE_KEY);
			imsAdobeLoginUrl.append("=");
			imsAdobeLoginUrl.append(IMS_SCOPE_VALUE);
			imsAdobeLoginUrl.append("&");
			imsAdobeLoginUrl.append(IMS_REDIRECT_URI_KEY);
			imsAdobeLoginUrl.append("=");
			imsAdobeLoginUrl.append(imsRedirectUri);
			CFLogs.LICENSINGDATA_LOG.debug("IMS Auth URL: " + imsAdobeLoginUrl.toString());
			return imsAdobeLoginUrl.toString();
		} catch (URISyntaxException e) {
			// A malformed IMS root is logged and rethrown unchecked, so callers never get a
			// partial URL.
			NGLLogUtil.logError(e);
			throw new RuntimeException(e);
		}
	}	

}

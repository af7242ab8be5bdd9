/*
 * Holds the data for a request payload to the licensing servers: a request ID, a registration ID
 * and two nested groups describing the app and the device. Callers fill the fields through setters
 * after construction. Only the request ID is set up front, and it cannot be replaced. Nothing here
 * validates or serializes the values.
 */
package coldfusion.license.ngl.lps;

import java.util.UUID;

/**
 * This class has all the information required to build the JSON payload to be sent in the 
 * request to Adobe licensing servers via LPS.
 * 
 *
 */
public class LpsRequest {

	/**
	 * Filled once in the constructor and exposed without a setter, so each instance keeps one ID
	 * for its whole life.
	 */
	private String requestId;  // It can be an UUID generated per request.
	private String registrationId;
	/**
	 * Both nested groups stay null until a setter supplies them.
	 */
	private AppDetailsDTO appDetails;
	private DeviceDetailsDTO deviceDetails;
	
	public LpsRequest()
	{
		// Each instance gets a fresh random UUID, so reusing one LpsRequest for two sends would
		// repeat the same ID.
		this.requestId = UUID.randomUUID().toString();
	}
	
	public String getRequestId() {
		return requestId;
	}
	
	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public AppDetailsDTO getAppDetails() {
		return appDetails;
	}

	public void setAppDetails(AppDetailsDTO appDetails) {
		this.appDetails = appDetails;
	}

	public DeviceDetailsDTO getDeviceDetails() {
		return deviceDetails;
	}

	public void setDeviceDetails(DeviceDetailsDTO deviceDetails) {
		this.deviceDetails = deviceDetails;
	}

	/**
	 * Describes various details pertaining to the app.
	 */
	public static class AppDetailsDTO {
		/**
		 * All app fields are plain strings that stay null until set; no format is imposed on the
		 * version, locale or session values.
		 */
		private String nglAppId;
		private String nglAppVersion;
		private String locale;
		private String sessionId;
		private String nglLibRuntimeMode;
		private String nglLibVersion;
		private String appNameForLocale;
		private String appVersionForLocale;
		
		/**
		 * Leaves every field null.
		 */
		public AppDetailsDTO(){				
		}
		public String getNglAppId() {
			return nglAppId;
		}
		public void setNglAppId(String nglAppId) {
			this.nglAppId = nglAppId;
		}
		public String getNglAppVersion() {
			return nglAppVersion;
		}
		public void setNglAppVersion(String nglAppVersion) {
			this.nglAppVersion = nglAppVersion;
		}
		public String getLocale() {
			return locale;
		}
		public void setLocale(String locale) {
			this.locale = locale;
		}
		public String getSessionId() {
			return sessionId;
		}
		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}
		
                public String getNglLibRuntimeMode() {
			return nglLibRuntimeMode;
		}
		public void setNglLibRuntimeMode(String nglLibRuntimeMode) {
			this.nglLibRuntimeMode = nglLibRuntimeMode;
		}
		public String getNglLibVersion() {
			return nglLibVersion;
		}
		public void setNglLibVersion(String nglLibVersion) {
			this.nglLibVersion = nglLibVersion;
		}
		public String getAppNameForLocale() {
			return appNameForLocale;
		}
		public void setAppNameForLocale(String appNameForLocale) {
			this.appNameForLocale = appNameForLocale;
		}
		public String getAppVersionForLocale() {
			return appVersionForLocale;
		}
		public void setAppVersionForLocale(String appVersionForLocale) {
			this.appVersionForLocale = appVersionForLocale;
		}
	}
	
	/**
	 * Describes the device beside the app details; each string field stays null and the
	 * enableVdiMarkerExists flag stays false until set.
	 */
	public static  class DeviceDetailsDTO {
		private String deviceId;
		private String deviceName;
		private String osUserId;
		private String osName;
		private String osVersion;
		/**
		 * The date is held as a string, so its format is whatever the caller supplies.
		 */
		private String currentDate;
		private String embeddedBrowserVersion;
		/**
		 * A primitive boolean, so an unset value reads as false rather than null.
		 */
		private boolean enableVdiMarkerExists;
	
		public DeviceDetailsDTO(){
		}
		public String getDeviceId() {
			return deviceId;
		}
		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public String getDeviceName() {
			return deviceName;
		}
		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}
		
		public String getOsUserId() {
			return osUserId;
		}

		public void setOsUserId(String osUserId) {
			this.osUserId = osUserId;
		}
		public String getOsName() {
			return osName;
		}
		public void setOsName(String osName) {
			this.osName = osName;
		}
		public String getOsVersion() {
			return osVersion;
		}
		public void setOsVersion(String osVersion) {
			this.osVersion = osVersion;
		}
		public String getCurrentDate() {
			return currentDate;
		}
		public void setCurrentDate(String currentDate) {
			this.currentDate = currentDate;
		}

		public String getEmbeddedBrowserVersion() {
			return embeddedBrowserVersion;
		}
		public void setEmbeddedBrowserVersion(String embeddedBrowserVersion) {
			this.embeddedBrowserVersion = embeddedBrowserVersion;
		}

		/**
		 * Getter names follow bean conventions, so a bean-based mapper would name this property
		 * enableVdiMarkerExists.
		 */
		public boolean isEnableVdiMarkerExists() {
			return enableVdiMarkerExists;
		}
		public void setEnableVdiMarkerExists(boolean enableVdiMarkerExists) {
			this.enableVdiMarkerExists = enableVdiMarkerExists;
		}
	}
		
}

/*
 * Plain Jackson-mapped beans that hold the fields of a request. The top-level object carries an
 * asnp template id and an npd id with a precedence, plus a nested AppDetails block of application
 * identifiers and versions and a DeviceDetails block of device, OS-user and environment data.
 * Callers fill the tree through setters and hand it to a JSON mapper. Nothing here validates or
 * derives values, so each field holds exactly what was set, or its Java default.
 */
package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FRLRequest {

	private AppDetails appDetails;
    private DeviceDetails deviceDetails;
    private String asnpTemplateId;
    private String npdId;
    /**
     * Primitive, so a request that never calls setNpdPrecedence holds 0 rather than an absent
     * value.
     */
    private int npdPrecedence;
		
	/**
	 * The public no-argument constructor lets Jackson create the bean before filling it through
	 * setters, and both nested classes follow the same pattern.
	 */
	public FRLRequest() {}
	
	public AppDetails getAppDetails()
	{
		return appDetails;
	}
	public void setAppDetails(AppDetails appDetails)
	{
		this.appDetails = appDetails;
	}
	
	public String getAsnpTemplateId() 
	{
		return asnpTemplateId;
	}
	public void setAsnpTemplateId(String asnpTemplateId) 
	{
		this.asnpTemplateId = asnpTemplateId;
	}
	
	public DeviceDetails getDeviceDetails()
	{
		return deviceDetails;
	}
	public void setDeviceDetails(DeviceDetails deviceDetails) 
	{
		this.deviceDetails = deviceDetails;
	}
	
	public String getNpdId() {
		return npdId;
	}
	public void setNpdId(String npdId) {
		this.npdId = npdId;
	}
	
	public int getNpdPrecedence() {
		return npdPrecedence;
	}
	public void setNpdPrecedence(int npdPrecedence) {
		this.npdPrecedence = npdPrecedence;
	}
    
    /**
     * Static nested, so Jackson can construct it without an enclosing FRLRequest instance; all
     * four values are plain strings with no format check.
     */
    public static class AppDetails{
    	
    	private String currentAsnpId;
        private String nglAppId;
        private String nglAppVersion;
        private String nglLibVersion;
    	
    	public AppDetails() {}
    	
    	public String getCurrentAsnpId() 
    	{
			return currentAsnpId;
		}
		public void setCurrentAsnpId(String currentAsnpId) 
		{
			this.currentAsnpId = currentAsnpId;
		}
		
		public String getNglAppId() 
		{
			return nglAppId;
		}
		public void setNglAppId(String nglAppId)
		{
			this.nglAppId = nglAppId;
		}
		
		public String getNglAppVersion() 
		{
			return nglAppVersion;
		}
		public void setNglAppVersion(String nglAppVersion) 
		{
			this.nglAppVersion = nglAppVersion;
		}
		
		public String getNglLibVersion() 
		{
			return nglLibVersion;
		}
		public void setNglLibVersion(String nglLibVersion) 
		{
			this.nglLibVersion = nglLibVersion;
		}
    }
    
    public static class DeviceDetails
    {
    	private String currentDate;
        private String deviceId;
        private String deviceName;
        /**
         * The three booleans default to false when never set, so an unset flag cannot be told
         * apart from an explicit false.
         */
        private boolean enableVdiMarkerExists;
        /**
         * Pins the JSON key to isOsUserAccountInDomain. Otherwise Jackson derives
         * osUserAccountInDomain from the is-prefixed getter but isOsUserAccountInDomain from the
         * setter, and getter and setter end up under different names.
         */
        @JsonProperty("isOsUserAccountInDomain")
        private boolean isOsUserAccountInDomain;
        private String osName;
        private String osUserId;
        private String osVersion;
        /**
         * Same pinning for isVirtualEnvironment, whose getter and setter would otherwise map to
         * different keys.
         */
        @JsonProperty("isVirtualEnvironment")
        private boolean isVirtualEnvironment;
    	
    	public DeviceDetails() {}
    	
    	public String getCurrentDate()
		{
			return currentDate;
		}
		public void setCurrentDate(String currentDate) {
			this.currentDate = currentDate;
		}
		
		public String getDeviceId() 
		{
			return deviceId;
		}
		public void setDeviceId(String deviceId) 
		{
			this.deviceId = deviceId;
		}
		
		public String getDeviceName()
		{
			return deviceName;
		}
		public void setDeviceName(String deviceName) 
		{
			this.deviceName = deviceName;
		}
		
		public boolean isEnableVdiMarkerExists()
		{
			return enableVdiMarkerExists;
		}
		public void setEnableVdiMarkerExists(boolean enableVdiMarkerExists) {
			this.enableVdiMarkerExists = enableVdiMarkerExists;
		}
		
		public boolean isOsUserAccountInDomain() 
		{
			return isOsUserAccountInDomain;
		}
		public void setIsOsUserAccountInDomain(boolean isOsUserAccountInDomain) 
		{
			this.isOsUserAccountInDomain = isOsUserAccountInDomain;
		}
		
		public boolean isVirtualEnvironment() {
			return isVirtualEnvironment;
		}
		public void setIsVirtualEnvironment(boolean isVirtualEnvironment) {
			this.isVirtualEnvironment = isVirtualEnvironment;
		}
		
		public String getOsName()
		{
			return osName;
		}
		public void setOsName(String osName)
		{
			this.osName = osName;
		}
		
		public String getOsUserId()
		{
			return osUserId;
		}
		public void setOsUserId(String osUserId) 
		{
			this.osUserId = osUserId;
		}
		
		public String getOsVersion() 
		{
			return osVersion;
		}
		public void setOsVersion(String osVersion) 
		{
			this.osVersion = osVersion;
		}
    }
}

/*
 * Package-private Jackson bean holding a warning start timestamp and a warning interval, both
 * stored as given. ignoreUnknown lets the enclosing JSON carry extra keys without failing
 * deserialization.
 */
package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class LicenseExpiryWarningControl
{
	private long warningStartTimestamp;
	private int warningInterval;
	
	public LicenseExpiryWarningControl() {}
	
	public long getWarningStartTimestamp()
	{
		return warningStartTimestamp;
	}
	public void setWarningStartTimestamp(long warningStartTimestamp)
	{
		this.warningStartTimestamp = warningStartTimestamp;
	}
	
	public int getWarningInterval()
	{
		return warningInterval;
	}
	public void setWarningInterval(int warningInterval)
	{
		this.warningInterval = warningInterval;
	}
}

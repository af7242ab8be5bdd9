/*
 * Package-private Jackson bean holding log settings: a level string, upload size bounds, an upload
 * interval, and two flags for when uploads happen. Values are stored exactly as given; nothing
 * here checks the level text or ties the minimum size to the maximum.
 */
package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * With ignoreUnknown = true, JSON keys that have no matching property are skipped during
 * deserialization instead of raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class LogControl
{
	private String level;
	private int minFileUploadSize;
	private int maxFileUploadSize;
	private long uploadInterval;
	private boolean uploadOnSessionStart;
	private boolean uploadOnError;
	
	public LogControl() {}
	
	public String getLevel()
	{
		return level;
	}
	public void setLevel(String level)
	{
		this.level = level;
	}
	
	public int getMinFileUploadSize()
	{
		return minFileUploadSize;
	}
	public void setMinFileUploadSize(int minFileUploadSize)
	{
		this.minFileUploadSize = minFileUploadSize;
	}
	
	public int getMaxFileUploadSize()
	{
		return maxFileUploadSize;
	}
	public void setMaxFileUploadSize(int maxFileUploadSize)
	{
		this.maxFileUploadSize = maxFileUploadSize;
	}
	
	public long getUploadInterval()
	{
		return uploadInterval;
	}
	public void setUploadInterval(long uploadInterval)
	{
		this.uploadInterval = uploadInterval;
	}
	
	public boolean isUploadOnSessionStart()
	{
		return uploadOnSessionStart;
	}
	public void setUploadOnSessionStart(boolean uploadOnSessionStart)
	{
		this.uploadOnSessionStart = uploadOnSessionStart;
	}
	
	public boolean isUploadOnError()
	{
		return uploadOnError;
	}
	public void setUploadOnError(boolean uploadOnError)
	{
		this.uploadOnError = uploadOnError;
	}
}

/*
 * Keeps a usage log of one JSON entry per line in memory, mirrors it into a jar under the root's
 * lib folder, and posts numbered entries to a licensing endpoint in batches. The constructor loads
 * earlier log text from the strings UAClassLoad returns for the jar, then reads the first and last
 * lines to set the start and end sequence IDs. info appends an entry numbered one past the end ID.
 * batchAndSend keeps or renumbers entries against serverSeqID, sends them ten at a time through
 * sendBatch, rewrites the log and rereads the IDs. Every rewrite goes through updateLogFiles, and
 * one shared singleton holds all this state.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseInfo;
import coldfusion.license.UsageAnalytics.GracePeriod;
import coldfusion.license.pojo.UsageDataModel;
import coldfusion.log.CFLogs;
import coldfusion.serverless.InMemoryFile;
import coldfusion.serverless.InMemoryOutputStream;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.util.RB;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UsageHeartbeat {
	/**
	 * The "no" value of the first log line, clamped to 0.
	 */
	private long systemStartSeqID = 0;
	/**
	 * The "no" value of the last log line; info increments it before each write, so it doubles as
	 * the next entry's number.
	 */
	private long systemEndSeqID = 0; 
	/**
	 * Base number that batchAndSend compares entries against and renumbers from.
	 */
	private long serverSeqID = 0;
	/**
	 * The root/logs/licUsage.log path; it names the in-memory file, and updateLogFiles deletes it
	 * from disk before regenerating the jar.
	 */
	private Path filePath = null;
	private static UsageHeartbeat single_instance = null; 
	private InMemoryFile usageLogInMemory = null;
	private File usageLogOnDisk = null;
	/**
	 * Set true only when the jar existed at load time.
	 */
	private Boolean logHistoryAvailable = false;
	/**
	 * primaryUUID and secondaryUUID are sent as identifier and identifier_2 in every batch.
	 */
	private String primaryUUID = null, secondaryUUID= null,  jarPath = null;
	/**
	 * Decides whether a failed send starts or extends a grace period.
	 */
	private Boolean  isCloud = false;
	/**
	 * Default of 21600 minutes, which is 15 days.
	 */
	private long graceTimeInMinutes = 21600;

	private UsageHeartbeat(String rootP, Boolean isCloud) 
	{
        // Grace time may only be overridden when the matching override token is supplied
        if(System.getProperty("coldfusion.graceTime.overrideToken")!=null && System.getProperty("coldfusion.graceTime.overrideToken").trim().equals("<GRACE_OVERRIDE_TOKEN>")){
            // A missing or non-integer property throws NumberFormatException out of the
            // constructor and therefore out of getInstance.
            graceTimeInMinutes = Integer.valueOf(System.getProperty("coldfusion.license.graceTimeInMinutes")).intValue();
        }
		
		filePath = Paths.get(rootP +File.separator + "logs" + File.separator + "licUsage.log");
		jarPath = rootP + File.separator + "lib" + File.separator + "cfusion-ua.jar"; 
		// A null flag keeps the default false.
		if (isCloud != null) this.isCloud = isCloud;
		// Loading must come first, because setSystemSequenceIDs reads the in-memory file it fills.
		LoadToInMemoryLogFile();
		setSystemSequenceIDs();		
	} 
   
    /**
     * Only the first call with a non-null rootP builds the instance, and later rootP values are
     * ignored; any non-null isCloud overwrites the flag; the result is null until some call
     * supplies a root.
     */
    public static UsageHeartbeat getInstance(String rootP, Boolean isCloud) 
    { 
		if (single_instance == null && rootP != null)
		{
			single_instance = new UsageHeartbeat(rootP, isCloud); 
		}

		if(isCloud != null && single_instance != null){
			single_instance.setCloud(isCloud);
		}

        return single_instance; 
    }

	public Boolean getCloud() {
		return this.isCloud;
	}

	public void setCloud(Boolean isCloud) {
		this.isCloud = isCloud;
	}

	private void LoadToInMemoryLogFile()
	{
		
		// Points at the jar, not the .log file, so the existence check below tests the jar;
		// updateLogFiles later repoints this field at the log path.
		usageLogOnDisk = new File(jarPath); 
		UAClassLoad load = new UAClassLoad();
		
		// The load runs on every call, even when the in-memory file already exists and the result
		// goes unused.
		String[] value = load.load("",jarPath);
		
		// If usageLogInMemory==null means loading log file first time 
		if (usageLogInMemory == null)
		{	
			try
			{				
				usageLogInMemory = new InMemoryFile(filePath.toString(), usageLogOnDisk);
				if(usageLogOnDisk.exists())
				{
					logHistoryAvailable = true;
					StringBuilder sb = new StringBuilder();
					for(String s :value){
						// Drops the first and last character of each chunk and undoes Java
						// escapes, so a chunk written as "ab\n" with its quotes becomes ab and a
						// newline; any exception here is swallowed at the catch below.
						s = s.substring(1,s.length() - 1 );
						sb.append(StringEscapeUtils.unescapeJava(s));
					}
						ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
						// available() on a ByteArrayInputStream returns the whole remaining
						// length, so this single read fills src.
						byte[] src = new byte[is.available()];
						is.read(src);
						InMemoryOutputStream os = new InMemoryOutputStream(usageLogInMemory);

						os.write(src);
						os.close();
				}
				else
				{
					logHistoryAvailable = false;
				}
			}
		 	catch(Exception e){}
		}
	}

	// Set Initial system sequence IDs 
	private void setSystemSequenceIDs()
	{
		// With one line, start and end both come from it; with no lines, both keep their earlier
		// values; any parse failure resets both to 0.
		try
		{ 
			// Getting information from log file to set sequence IDs
			String s = new String(usageLogInMemory.read(), StandardCharsets.UTF_8);
			Scanner scanner = new Scanner(s);
			String line = null;
			ObjectMapper objectMapper = new ObjectMapper();
			
			if (scanner.hasNextLine()) 
			{
				// Loading first line for Start ID 
				line = scanner.nextLine();
				JsonNode usagedataNode = objectMapper.readTree(line);
				if(usagedataNode.hasNonNull("no"))
				{
					systemStartSeqID = usagedataNode.get("no").longValue();
					if (systemStartSeqID < 0) {
						systemStartSeqID = 0;
					}
				}
			}	
			// Loading last line for End ID 
			while (scanner.hasNextLine()) 
			{
				line = scanner.nextLine();
			}
			if (line != null)
			{
				JsonNode usagedataNode = objectMapper.readTree(line);

				if(usagedataNode.hasNonNull("no"))
				{
					systemEndSeqID = usagedataNode.get("no").longValue();
				}
			}
			scanner.close();
		}
		catch(Exception e)
		{ 
			systemStartSeqID = 0; systemEndSeqID = 0; 
		}

		if (systemStartSeqID < 0){ systemStartSeqID = 0; }
		if (systemEndSeqID < 0){ systemEndSeqID = 0; }
	}

	public void info(String data)
	{ 
			// For example, an end ID of 41 gives the new entry number 42; the counter stays
			// advanced even if the write fails.
			systemEndSeqID = systemEndSeqID + 1;  	
			writeDataToLogFile(data, systemEndSeqID); 
	}

	/**
	 * Rebuilds the whole log text with the new entry appended and rewrites it; returns true even
	 * when that fails, which is only logged.
	 */
	private boolean writeDataToLogFile(String Info, long counter)
	{
		try
		{
			StringBuilder stringBuilder = new StringBuilder();
			String s;
			if (usageLogInMemory.read() != null)
			{
				s = new String(usageLogInMemory.read(), StandardCharsets.UTF_8);
				stringBuilder.append(s);
			}
			else
			{
				s = new String();
			}
			UsageDataModel usageObject = new UsageDataModel();
			usageObject.setNo(counter);
			usageObject.setStatus(Info);
			Long timestamp = Instant.now().toEpochMilli();
			usageObject.setTimestamp(timestamp.toString());

			// A separator only goes between entries, so an empty log gets no leading blank line.
			if(!s.isEmpty()){
				stringBuilder.append(System.lineSeparator());
			}
			stringBuilder.append(new JSONObject(usageObject).toString());
			updateLogFiles(stringBuilder.toString());
		}
		catch(Exception ex)
		{		
			CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.usage.errorLocalLogging"));
		}
		return true;	
	}

	/**
	 * With toIncrement false, entries at or below serverSeqID are kept but not sent and higher
	 * ones are kept and sent; with true, every entry is renumbered upward and sent. For
	 * serverSeqID 5 and entries 3, 6, 7: false keeps 3 unsent and sends 6 and 7, while true sends
	 * them as 6, 7, 8. Lines without "no" are dropped from the rewritten log.
	 */
	private Boolean batchAndSend(String usage, Boolean toIncrement) 
	{	
		StringBuilder finalLog = new StringBuilder();
		Long currentSeqID = serverSeqID;
		JSONArray usageArray = new JSONArray();
		Boolean shouldSend = true;

		try
		{
			Scanner scanner = new Scanner(usage);
			 
			ObjectMapper objectMapper = new ObjectMapper();
			
			while (scanner.hasNextLine()) 
			{
				String line = scanner.nextLine();
				if(line.length()==0) 
				{
					continue;
				}
				UsageDataModel usageDataModel = objectMapper.readValue(line, UsageDataModel.class);
				if (usageDataModel.getNo() != null)
				{
					Long currentVal = usageDataModel.getNo();
					
					// Adding lines to finalLog that should be included in usage log object instance
					if (currentVal <= currentSeqID && !toIncrement)
					{
						if(finalLog.length()!=0)
						{
							finalLog.append(System.lineSeparator());
						}
						finalLog.append(line);	
						continue;
					}
					else if(!toIncrement && currentVal >= currentSeqID)
					{
						if(finalLog.length()!=0)
						{
							finalLog.append(System.lineSeparator());
						}
						finalLog.append(line);
					}
					else
					{
						// Renumbering the entry starting from the server sequence number
						usageDataModel.setNo(++currentSeqID);
						if(finalLog.length()!=0)
						{
							finalLog.append(System.lineSeparator());
						}
						finalLog.append(new JSONObject(usageDataModel).toString());	
					}	
					
					// After one batch fails, no more entries are queued or sent, but the log is
					// still rewritten with every kept line.
					if(shouldSend)
					{
						usageArray.put(new JSONObject(usageDataModel));

						// Batching 10 logs in single request 
						if (usageArray.length()==10 || !scanner.hasNextLine())
						{
							boolean couldSend = sendBatch(usageArray);
							if(couldSend)
							{
								usageArray = new JSONArray();
							}
							else
							{
								shouldSend = false;
							}
						}
					}		
				}
			}
			// Close scanner
			scanner.close();

			// Updating log file with updated sequence numbers 
			updateLogFiles(finalLog.toString());

			// Resetting starting and ending numbers using updated log 
			setSystemSequenceIDs();
		}
		catch(Exception e)
		{
			CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseInfo.class, "LicenseDataLog.message.usage.errorServerLogging"));
			return false;
		}
		return true;
	}
 
	/**
	 * Wraps the batch as data.usage together with both identifiers and a fresh upper-case request
	 * ID, then POSTs it to v2/usage. It returns true only when a response arrives and parses as
	 * JSON. A null response returns false; on cloud it first extends the grace deadline.
	 */
	private boolean sendBatch(JSONArray usageArray)
	{
		ObjectMapper objectMapper = new ObjectMapper();
		JSONObject usage = new JSONObject();
		JSONObject jsonObject = new JSONObject(); 
		try
		{ 
			usage.put("usage", usageArray);
			usage.put("identifier",primaryUUID);
			usage.put("identifier_2", secondaryUUID);
			usage.put("requestId",UUID.randomUUID().toString().toUpperCase());
			jsonObject.put("data",usage);
			LicensingHttpRequests licensingHttpRequests = new LicensingHttpRequests();
			String usageRequest = licensingHttpRequests.executePOSTCall("v2/usage", jsonObject);
			// The jar's parent folder, root/lib, is where GracePeriod keeps its state.
			String libPath = Paths.get(jarPath).getParent().toString();
			if (usageRequest != null)
			{
				if(isCloud && (GracePeriod.inGracePeriod() || GracePeriod.hasGraceEnded(libPath)))
				{
					GracePeriod.resetGrace(libPath);
				}
				
				JsonNode jsonNode = objectMapper.readTree(usageRequest);
				if (jsonNode.hasNonNull("data") && jsonNode.get("data").hasNonNull("seq"))
				{
					// The server's sequence number is only logged, not stored.
					CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.usage.serverSeqNo", Long.valueOf(jsonNode.get("data").get("seq").asLong())));
				}
				return true;
			}
			else
			{
				if(!isCloud){
					return false;
				}
				// With the default of 21600 minutes, the deadline is now plus 1,296,000,000 ms.
				GracePeriod.handleGrace(libPath, Instant.now().toEpochMilli() + TimeUnit.MINUTES.toMillis(graceTimeInMinutes));
			}
		}
		catch (Exception e) 
		{
			return false;
		}
		
		return false;
	}

	/**
	 * Memory is replaced first, so a failed jar rewrite still leaves the new text readable; in a
	 * Lambda environment only memory is updated.
	 */
	private void updateLogFiles(String s){
		usageLogInMemory.write(s.getBytes());
		if(ServerlessUtil.isLambdaEnv()){
			return;
		}
		usageLogOnDisk = new File(filePath.toString());
		// UPDATE PHYSICAL LOG FILE
		if(usageLogOnDisk.exists())
		{
			usageLogOnDisk.delete();
		}
		try{
			Path Logs = Paths.get(jarPath).getParent();
			// The text goes to GenerateUAClass in 60000-character pieces, together with the lib
			// folder and jar path.
			GenerateUAClass.generate(1L, logStringToStringArray(s), Logs.toString(), jarPath);
		}
		catch(Exception e){
			CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.usage.errorLocalLogging"));
		}
	}

	/**
	 * For example, 130000 characters give pieces of 60000, 60000 and 10000; an empty string gives
	 * an empty array.
	 */
	private String[] logStringToStringArray(String s){
		List<String> strings = new ArrayList<String>();
		Integer splitAt = 60000;
		for (int index = 0; index < s.length(); index += splitAt) {
			strings.add(s.substring(index, Math.min(index + splitAt,s.length())));
		}
		String[] arr = new String[strings.size()];
		arr = strings.toArray(arr);
		return arr;
	}

	private void validateAndFixLog(){
	}

	private void cleanLogfile(){
	}

	private long getStartingSequenceID() {return systemStartSeqID; }
	private long getSystemEndSeqID() { return systemEndSeqID; }
	private Path getUsageLogFile() { return filePath;}
	private void resetSequenceIDs(){
		// Function resets systemStartSeqID and systemEndSeqID
		systemStartSeqID = 0;
		systemEndSeqID = 0;
	}
}

/*
 * Detects whether the process runs on Google Cloud, AWS or Azure and records the vendor and an
 * instance identifier. The constructor calls isCloud, which runs pingAndReportEachWhenKnown once
 * per object. That method submits one Task per CloudType constant to a thread pool, and each Task
 * calls the matching probe. A probe queries a metadata HTTP endpoint and, for AWS and Azure, falls
 * back to reading /proc/1/cgroup. The first successful result sets cloudVendor and CloudUUID;
 * isChecked keeps later isCloud calls from probing again.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.log.CFLogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CloudUtils {

	/**
	 * Assigned only by isCloud from a winning probe result, so both stay null when no vendor is
	 * detected.
	 */
	private CloudType cloudVendor = null;
	private String CloudUUID = null;
	/**
	 * isChecked becomes true after the first probe run whether it succeeded, found nothing or
	 * threw; isCloud is true only after a successful result.
	 */
	private boolean isCloud  = false, isChecked = false ;

	/**
	 * Blocks until one probe succeeds or every probe reports; each HTTP call inside is bounded by
	 * 1000 ms connect and 1000 ms read timeouts.
	 */
	public CloudUtils() {
		isCloud();
	}

	private void setCloudVendor(CloudType cloudVendor) {
		this.cloudVendor = cloudVendor;
	}

	private void setCloudUUID(String cloudUUID) {
		CloudUUID = cloudUUID;
	}
	
	/**
	 * Precondition: call only after isCloud() returned true, because until then cloudVendor is
	 * null and toString() throws NullPointerException.
	 */
	public String GetCloudType() {
		return cloudVendor.toString();
	}

	/**
	 * Runs every vendor probe in parallel and returns the first non-null result whose SUCCESS is
	 * true, or null when none matches.
	 */
	cloudResult pingAndReportEachWhenKnown()
			throws InterruptedException, ExecutionException {
		int numThreads = 3;

		cloudResult latest = null;
		cloudResult result = null;

		ExecutorService executor = Executors.newFixedThreadPool(numThreads);
		CompletionService<cloudResult> compService = new ExecutorCompletionService<cloudResult>(executor);

		for (CloudType ct : CloudType.values()) {
			Task task = new Task(ct);
			compService.submit(task);
		}

		// The loop runs once per submitted task, so take() never waits for a task that does not
		// exist.
		for (CloudType ct : CloudType.values()) {
			Future<cloudResult> future = compService.take(); // blocking fetch

			// get() rethrows as ExecutionException anything a probe threw; that ends the search
			// and propagates to isCloud, which logs it.
			latest = future.get();
			// Order of completion decides, not enum order: if the AWS probe finishes with an id
			// while Azure is still waiting on its timeout, AWS wins.
			if (latest != null && latest.SUCCESS) {
				result = latest;
				break;
			}
		}

		// Interrupts any probes still running once a winner is found or every probe has reported.
		executor.shutdownNow();

		return result;
	}

	/**
	 * Immutable-by-use result holder; the probes only ever construct it with SUCCESS set to true,
	 * and signal "not this vendor" by returning null instead.
	 */
	private static final class cloudResult {
		CloudType cType;
		String cUUID;
		Boolean SUCCESS;

		public cloudResult(CloudType ctype, Boolean bool, String UUID) {
			this.cType = ctype;
			this.cUUID = UUID;
			SUCCESS = bool;
		}

		public String toString() {
			return "Result:" + SUCCESS + " Cloud Type " + cType + "with UUID"
					+ cUUID;
		}
	}

	/**
	 * Task that checks whether we are running on one cloud vendor
	 */
	private final class Task implements Callable<cloudResult> {
		private final CloudType cType;
		
		Task(CloudType cType) {
			this.cType = cType;
		}

		/**
		 * Any CloudType other than the three handled here yields null, which the caller counts as
		 * no match.
		 */
		public cloudResult call() throws Exception {
			if (cType.equals(CloudType.GoogleCloud))
				return isRunningInGoogleCloud();
			else if (cType.equals(CloudType.AWS))
				return isRunningInsideAWS();
			else if (cType.equals(CloudType.AZURE))
				return isRunningInsideAzure();
			else
				return null;
		}
	}

	public boolean isCloud() {

		// Probing happens at most once per instance; the outcome is cached in isCloud, CloudUUID
		// and cloudVendor.
		if (!isChecked) {
			try {
				cloudResult result=pingAndReportEachWhenKnown();
				if (result != null) {
					CloudUUID=result.cUUID;
					cloudVendor=result.cType;
					isCloud=true;
				}
			} catch (Exception e) {
				// A failure is logged at debug level and leaves the instance marked as not cloud,
				// with no retry.
				CFLogs.LICENSINGDATA_LOG.debug(e);
			}
			isChecked = true;
		}
		return isCloud;
	}

	public String getCloudUUID() {
		return CloudUUID;
	}

	/**
	 * Succeeds whenever getUUIDForAWS finds an id, from instance metadata or from an ECS cgroup
	 * line.
	 */
	private cloudResult isRunningInsideAWS() {
		cloudResult result = null;
		String isAWS = getUUIDForAWS();
		if (isAWS != null) {
			result = new cloudResult(CloudType.AWS, true, isAWS);
		}

		return result;
	}

	private cloudResult isRunningInsideAzure() {
		cloudResult result = null;
		boolean isAzureVM = false;
		// With the default host this requests /metadata/instance/compute/vmId on the metadata
		// server, as plain text.
		String azurePath = "http://" + metadataHost() + "/metadata/instance/compute/vmId";
		String azureApiVersion = "2020-06-01";
		String otherParams = "format=text";

		String azureResult = QueryImds(azurePath, azureApiVersion, otherParams);

		// The trimmed body must be exactly 36 characters; QueryImds's failure value "false" has 5,
		// so an unreachable or failing endpoint never passes.
		if (azureResult.trim().length() == 36)
			isAzureVM = true;

		// Check within Azure Container for Docker Hosting
		boolean checkAzureInCgrp = false;
		if (!isAzureVM) {
			boolean isDocker = false;
			String DockerUUID = null;
			// Fallback for containers: PID 1's cgroup file is scanned for a line holding
			// ":/containers/".
			File cgrpFile = new File("/proc/1/cgroup");
			if (cgrpFile.exists()) {
				try (BufferedReader br = new BufferedReader(
						new FileReader(cgrpFile))) {
					String line;
					while ((line = br.readLine()) != null) {
						if (line.toLowerCase().contains(":/containers/")) {
							isDocker = true;
							// For a line like "12:cpu:/containers/<id>", split("/") gives
							// ["12:cpu:", "containers", "<id>"], so the id is element 2 and must
							// be 64 characters.
							String[] substs = line.split("/");
							if (substs.length > 2 && substs[2] != null
									&& substs[2].length() == 64) {
								DockerUUID = substs[2].trim();
								break;
							}
						}
					}
				} catch (IOException ex) {
				}
			}

			// A containers line alone is not enough; a 64-character id must also have been found,
			// and it becomes the reported identifier.
			if (isDocker && DockerUUID != null) {
				checkAzureInCgrp = true;
				azureResult = DockerUUID;
			}

		}

		boolean isAzure = (isAzureVM || checkAzureInCgrp);
		if (isAzure)
			result = new cloudResult(CloudType.AZURE, true,
					azureResult.trim());

		return result;
	}

	/**
	 * Returns the response body with its lines joined, or the string "false" on an error status or
	 * any exception, so callers can trim it without a null check.
	 */
	private String QueryImds(String path, String apiVersion,
			String otherParams) {

		// For example, path ".../vmId", version "2020-06-01" and "format=text" give
		// ".../vmId?api-version=2020-06-01&format=text".
		String imdsUrl = path + "?api-version=" + apiVersion;
		if (otherParams != null && otherParams.isEmpty() == false)
			imdsUrl += "&" + otherParams;

		try {

			URL url = new URL(imdsUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Metadata", "true");
			con.setConnectTimeout(1000);
			con.setReadTimeout(1000);

			// Forces the request to be sent; after this a non-null error stream means the server
			// answered with an error status.
			con.getResponseCode();
			InputStream stream = con.getErrorStream();
			if (stream == null) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(con.getInputStream()));

				String line;
				StringBuffer response = new StringBuffer();

				while ((line = in.readLine()) != null) {
					CFLogs.LICENSINGDATA_LOG.debug(line);
					response.append(line);
				}
				in.close();
				return response.toString();
			} else {
				CFLogs.LICENSINGDATA_LOG.debug(stream);
				return "false";
			}

		} catch (Exception ex) {
			return "false";
		}
	}

	/**
	 * The host comes from coldfusion.cloud.gcpMetadataHost. Any exception yields null, and so does
	 * an error status. Any other response counts as Google Cloud, with its trimmed body as the id.
	 */
	public cloudResult isRunningInGoogleCloud() {
		cloudResult result = null;
		String GCloudUrl = "http://" + System.getProperty("coldfusion.cloud.gcpMetadataHost", "metadata.google.internal") + "/computeMetadata/v1/instance/id" ;
		try {
			URL url = new URL(GCloudUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Metadata-Flavor", "Google");
			con.setConnectTimeout(1000);
			con.setReadTimeout(1000);

			con.getResponseCode();
			InputStream stream = con.getErrorStream();
			if (stream == null) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(con.getInputStream()));

				String line;
				StringBuffer response = new StringBuffer();

				while ((line = in.readLine()) != null) {
					CFLogs.LICENSINGDATA_LOG.debug(line);
					response.append(line);
				}
				in.close();
				result= new cloudResult(CloudType.GoogleCloud,true,response.toString().trim());
			} else
				CFLogs.LICENSINGDATA_LOG.debug(stream);

		}
		catch(Exception ex) {}

		return result;
	}

	/**
	 * Tries a tokenless GET first and, if that gives no valid id, a token-based retry. If both
	 * fail it falls back to the ECS cgroup id; it returns null when none works.
	 */
	public String getUUIDForAWS() {

		String machineID = null;

		try {
			String AWSIMDSUrl = "http://" + metadataHost() + "/latest/meta-data/instance-id";
			String AWSIMDSTokenURL = "http://" + metadataHost() + "/latest/api/token";
			String response = makeURLCall(AWSIMDSUrl, "GET",
					new HashMap<String, String>());

			if (response != null && verifyAWSMachineID(response)) {
				machineID = response.trim();
			} else {
				Map headerMap = new HashMap<String, String>();
				// The token is requested by PUT with a lifetime of 21600 seconds, six hours, and
				// then sent in the X-aws-ec2-metadata-token header.
				headerMap.put("X-aws-ec2-metadata-token-ttl-seconds", "21600");
				String Token = makeURLCall(AWSIMDSTokenURL, "PUT", headerMap);
				if (Token != null) {
					headerMap.clear();
					headerMap.put("X-aws-ec2-metadata-token", Token);
					response = makeURLCall(AWSIMDSUrl, "GET", headerMap);
					// makeURLCall already trims its result, so the accepted response needs no
					// further trimming.
					machineID = verifyAWSMachineID(response) ? response : null;
				}
			}
		}
		catch(Exception ex) {
			machineID = null;
		}

		if (machineID == null)
		{
			machineID = getAWSECSUUID();
			if (machineID == null)
				return null;
			else
			machineID = machineID.trim();
		}


		return machineID;
	}

	/**
	 * Headers must be non-null since isEmpty() is called on it. Returns the trimmed body with
	 * lines joined without separators, or null on an error status or any exception.
	 */
	public static String makeURLCall(String URI, String Method, Map<String,String> Headers )
	{
		String result = null;
		try {

			URL url = new URL(URI);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod(Method);
			con.setConnectTimeout(1000);
			con.setReadTimeout(1000);
			if (!Headers.isEmpty())
			{
				for (Map.Entry<String, String> entry : Headers.entrySet()) {
					con.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			con.getResponseCode();
			InputStream stream = con.getErrorStream();
			if (stream == null) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(con.getInputStream()));

				String line;
				StringBuffer response = new StringBuffer();

				while ((line = in.readLine()) != null) {
					response.append(line);
				}
				in.close();
				result = response.toString().trim();
			}
		}catch(Exception ex) {}
		return result;
	}

	/**
	 * Accepts a trimmed value starting with "i-" (any case) whose total length is 10 or 19, e.g.
	 * "i-" plus 8 or 17 characters; null and everything else give false.
	 */
	public static boolean verifyAWSMachineID(String machineId) {
		if (machineId != null)
		{
			machineId=machineId.trim();

			if (machineId.toLowerCase().startsWith("i-"))
			{
				int mIDLength = machineId.length();

				if (mIDLength == 19 || mIDLength == 10)
					return true;
			}
		}
		return false;
	}

	/**
	 * For a cgroup line like "3:cpu:/ecs/<task>/<id>", split("/") gives ["3:cpu:", "ecs",
	 * "<task>", "<id>"]; element 3 is returned if it contains a hyphen, otherwise scanning
	 * continues and null results.
	 */
	public static String getAWSECSUUID() {
		boolean isECS = false;
		String ECSUUID = null;
		File cgrpFile = new File("/proc/1/cgroup");
		if (cgrpFile.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(cgrpFile))) {
				String line;
				while ((line = br.readLine()) != null) {
					if (line.toLowerCase().contains(":/ecs/")) {
						isECS = true;
						String[] substs = line.split("/");
						if (substs.length > 3 && substs[3] != null && substs[3].contains("-")) {
							ECSUUID = substs[3].trim();
							break;
						}
					}
				}
			} catch (IOException ex) {}
		}

		if (isECS && ECSUUID != null)
			return ECSUUID;
		else
			return null;
	}	

	/** The cloud instance metadata server (AWS, Azure): -Dcoldfusion.cloud.metadataHost, by default the link-local one. */
	public static String metadataHost() {
		return System.getProperty("coldfusion.cloud.metadataHost", "169.254.169.254");
	}
}

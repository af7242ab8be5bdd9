/*
 * Shared helpers for the device managers: running a shell or OS command and capturing its standard
 * output, and hashing a string to a 64-character lowercase hex SHA-256.
 */
package coldfusion.license.ngl.device.impl;

import coldfusion.license.UsageAnalytics.utils.StreamGobbler;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceManagerUtil {

	//Utility to run exec commands.
	public static String exec(String[] command){

		// Three outcomes: "" if launching or reading throws, "Err" on a non-zero exit, otherwise
		// the captured output. Callers' length checks reject both sentinels.
		String result = "";
		int exitValue = -1;
		try {
			Process p = Runtime.getRuntime().exec(command);
			StreamGobbler streamGobbler = new StreamGobbler(p.getInputStream());
			Thread outputGobbler = new Thread(streamGobbler);
			outputGobbler.start ();
			// Joining the reader thread before waitFor drains stdout, so a process with large
			// output cannot block on a full pipe.
			outputGobbler.join();
			p.waitFor();
			exitValue = p.exitValue();
			result = streamGobbler.getResult();
		} catch (Exception ioe) {
			return "";
		}

		if (exitValue != 0) {
			return "Err";
		}
		return result;
	}

	public static String getSHA256(String toHash) throws NoSuchAlgorithmException{

		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.update(toHash.getBytes(StandardCharsets.UTF_8));
		byte[] digest = messageDigest.digest();
		// BigInteger(1, …) treats the digest as positive, and %064x pads leading zeros, so a
		// digest starting with byte 0x00 still gives 64 hex digits instead of 62.
		String hashedVal = String.format("%064x", new BigInteger(1, digest));
		return hashedVal;
	}
}

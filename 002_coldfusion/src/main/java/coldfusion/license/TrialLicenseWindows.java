/*
 * Stores the trial install code as a string value under a fixed HKEY_LOCAL_MACHINE key by running
 * reg.exe from the WINDIR folder, and reads it back by parsing the text that reg QUERY prints.
 * Writing is write-once, as in the Unix store.
 */
package coldfusion.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class TrialLicenseWindows {

	private static final String REG_EXE_PATH = System.getenv("WINDIR") + "\\system32\\reg.exe";
	
	public static String getInstalledDate() {
		String installationTime = null;
		HashMap<String,String> registryKeys = new HashMap<String,String>();
		String[] commands = { REG_EXE_PATH, "QUERY", "\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Adobe ColdFusion\\ColdFusion Server 2025\""};

		Runtime rt = Runtime.getRuntime();
		try {
			Process proc = rt.exec(commands);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String op = null;
			StringBuffer str = new StringBuffer();
			while ((op = stdInput.readLine()) != null) {
				str.append(op);
			}
			String regKeys = str.toString();
			// The joined output is cut at the value name, so a line of name, REG_SZ and the code
			// splits into three tokens and index 0 maps to index 2. If the name is absent,
			// substring throws and the method returns null.
			regKeys = regKeys.substring(regKeys.indexOf("qpmd8391"));
			regKeys = regKeys.trim();
			String[] strToArray = regKeys.split("\\s+");
			// each entry is a name, type, value triple
			for (int idx = 0; idx < strToArray.length; idx += 2, idx++) {
				registryKeys.put(strToArray[idx], strToArray[idx + 2]);
			}
			installationTime = registryKeys.get("qpmd8391");
			return installationTime;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean setInstalledDate(String code) {
		String checkAlreadyKey = getInstalledDate();
		// A value already present is kept, and success is returned without writing.
		if (checkAlreadyKey != null)
			return true;

		String command = REG_EXE_PATH
				+ " ADD \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Adobe ColdFusion\\ColdFusion Server 2025\" /v qpmd8391 /t REG_SZ /d "
				+ code;
		Runtime rt = Runtime.getRuntime();
		try {
			String[] parts = command.split(" ");
			// With no spaces in WINDIR or code, the split gives 12 parts: the exe path, ADD, four
			// pieces of the quoted key path, then /v, the name, /t, REG_SZ, /d and the code. A
			// space in code adds parts and the write is refused.
			if (parts.length > 12)
				return false;
			Process proc = rt.exec(parts);
			BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			String op = null;
			StringBuffer str = new StringBuffer();
			while ((op = stdError.readLine()) != null) {
				str.append(op);
			}
			String error = str.toString();
			// Success is judged only by an empty error stream; the exit code is not checked.
			if (error.trim().length() <= 0)
				return true;
			else
				return false;
		} catch (IOException e) {
			return false;
		}
	}
}

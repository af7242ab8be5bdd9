/*
 * Keeps the trial install code as the first line of a hidden file under /etc, written once and
 * read back. The write needs permission to create that file.
 */
package coldfusion.license;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class TrialLicenseUnix {

	public static String getInstalledDate() {
		// Returns null when the file is missing or unreadable, or when it is empty.
		String installationTime = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader("/etc/.qpmd8391.bin"));
			installationTime = br.readLine();
			br.close();
			return installationTime;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean setInstalledDate(String code) {
		// The store is write-once: an existing value is kept and reported as success without being
		// compared to code.
		String checkAlreadyKey = getInstalledDate();
		if (checkAlreadyKey != null)
			return true;

		PrintWriter out2 = null;
		try {
			out2 = new PrintWriter(
					new BufferedWriter(new OutputStreamWriter(new FileOutputStream("/etc/.qpmd8391.bin"))));
			if (out2 != null)
				out2.println(code);
		} catch (Exception e) {
			return false;
		} finally {
			if (out2 != null)
				out2.close();
		}
		return true;
	}
}

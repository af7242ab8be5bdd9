/*
 * Sends reading and writing of the recorded trial install code to the Windows registry store when
 * the upper-cased os.name starts with WINDOWS, and to the Unix file store for every other OS,
 * macOS included.
 */
package coldfusion.license;

public class TrialLicenseFactory {

	private TrialLicenseFactory() {
		// not to be instantiated
	}

	public static String getInstalledDate() {
		String _os = System.getProperty("os.name");
		String osName = _os.toUpperCase();
		if (osName.startsWith("WINDOWS")) {
			return TrialLicenseWindows.getInstalledDate();
		} else {
			return TrialLicenseUnix.getInstalledDate();
		}
	}

	public static boolean setInstalledDate(String code) {
		String _os = System.getProperty("os.name");
		String osName = _os.toUpperCase();
		if (osName.startsWith("WINDOWS")) {
			return TrialLicenseWindows.setInstalledDate(code);
		} else {
			return TrialLicenseUnix.setInstalledDate(code);
		}
	}
}

package coldfusion.license.ngl.security;

public class PayloadValidator {
	/**
	 * Returns true for every input, including null, because no check is made.
	 */
	public static boolean validatePayload(String payLoad) {
		// do payload specific validation if any
		return true;
	}
}

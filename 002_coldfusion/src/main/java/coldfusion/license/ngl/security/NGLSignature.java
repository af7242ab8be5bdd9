/*
 * Holds one signature as a pair of base64url strings; the header is fixed at construction, and
 * only the signature can be replaced later.
 */
package coldfusion.license.ngl.security;

public class NGLSignature {

	private String base64UrlHeader;
	private String base64UrlSignature;

	public NGLSignature(String header, String signature) {
		base64UrlHeader = header;
		base64UrlSignature = signature;
	}

	public String getBase64UrlHeader() {
		return base64UrlHeader;
	}

	public String getBase64UrlSignature() {
		return base64UrlSignature;
	}

	public void setBase64UrlSignature(String signature) {
		base64UrlSignature = signature;
	}
}

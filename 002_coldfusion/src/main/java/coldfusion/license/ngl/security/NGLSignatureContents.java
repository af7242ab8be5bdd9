/*
 * Mutable bean for the contents of one signature: the signing algorithm, the fingerprint
 * algorithm, an index for the trusted certificate's fingerprint and the list of certificate
 * headers.
 */
package coldfusion.license.ngl.security;

import java.util.List;

public class NGLSignatureContents {
	private NGLSignAlgo signAlgo;
	private NGLFingerprintAlgo fingerprintAlgo;
	private int trustedCertFingerprintIndex;
	private List<NGLCertificateHeader> certificateHeaders;

	/**
	 * Leaves both algorithms and the list null and the index at 0, until the setters fill them.
	 */
	public NGLSignatureContents() {
	}

	public NGLSignatureContents(NGLSignAlgo signAlgo, NGLFingerprintAlgo fingerprintAlgo, int trustedCertFingerprintIndex, List<NGLCertificateHeader> certificateHeaders) {
		this.signAlgo = signAlgo;
		this.fingerprintAlgo = fingerprintAlgo;
		this.trustedCertFingerprintIndex = trustedCertFingerprintIndex;
		this.certificateHeaders = certificateHeaders;
	}

	public NGLSignAlgo getSignAlgo() {
		return signAlgo;
	}

	public void setSignAlgo(NGLSignAlgo signAlgo) {
		this.signAlgo = signAlgo;
	}

	public NGLFingerprintAlgo getFingerprintAlgo() {
		return fingerprintAlgo;
	}

	public void setFingerprintAlgo(NGLFingerprintAlgo fingerprintAlgo) {
		this.fingerprintAlgo = fingerprintAlgo;
	}

	public int getTrustedCertFingerprintIndex() {
		return trustedCertFingerprintIndex;
	}

	public void setTrustedCertFingerprintIndex(int trustedCertFingerprintIndex) {
		this.trustedCertFingerprintIndex = trustedCertFingerprintIndex;
	}

	public List<NGLCertificateHeader> getCertificateHeaders() {
		return certificateHeaders;
	}

	/**
	 * Delegates to List.get, so a null list throws NullPointerException and an index outside 0 to
	 * size-1 throws IndexOutOfBoundsException.
	 */
	public NGLCertificateHeader getCertificateHeaders(int i) {
		return certificateHeaders.get(i);
	}

	public void setCertificateHeaders(List<NGLCertificateHeader> certificateHeaders) {
		this.certificateHeaders = certificateHeaders;
	}
}

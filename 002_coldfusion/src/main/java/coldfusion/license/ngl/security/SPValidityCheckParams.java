/*
 * Bundles one signed profile with a certificate path, a fingerprint array and a flag for searching
 * local storage. The getters taking an index i select a signature within the profile and delegate
 * to it, while getASNPSpecVersion and getPayload return profile-wide values.
 */
package coldfusion.license.ngl.security;

import coldfusion.license.ngl.profile.impl.NGLSignedProfile;

public class SPValidityCheckParams {
	private NGLSignedProfile nglSignedProfile;
	private String certPath;
	private String[] fingerprints;
	private boolean searchLocalStorage;

	/**
	 * Stores the profile and the fingerprint array by reference, without checking either for null.
	 */
	public SPValidityCheckParams(NGLSignedProfile nglSignedProfile, String certPath, String[] fingerprints, boolean searchLocalStorage) {
		this.nglSignedProfile = nglSignedProfile;
		this.certPath = certPath;
		this.fingerprints = fingerprints;
		this.searchLocalStorage = searchLocalStorage;
	}

	/**
	 * This and every other delegating getter dereferences nglSignedProfile, so a null profile
	 * throws NullPointerException on first use.
	 */
	public int getASNPSignatureCount() {
		return nglSignedProfile.getSignatureCount();
	}
	
	public String getBase64UrlSignature(int i) {
		return nglSignedProfile.getBase64UrlSignature(i);
	}
	
	/**
	 * Here i picks a signature, and the result is that signature's certificate count, not an index
	 * of a certificate.
	 */
	public int getNumberOfCerts(int i) {
		return nglSignedProfile.getNumberOfCertificates(i);
	}
	
	public NGLSignatureContents getASNPSignatureContents(int i) {
		return nglSignedProfile.getSignatureContents(i);
	}

	public NGLSignedProfile getNglSignedProfile() {
		return nglSignedProfile;
	}

	public void setNglSignedProfile(NGLSignedProfile nglSignedProfile) {
		this.nglSignedProfile = nglSignedProfile;
	}

	public String getCertPath() {
		return certPath;
	}

	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}

	public String[] getFingerprints() {
		return fingerprints;
	}

	public void setFingerprints(String[] fingerprints) {
		this.fingerprints = fingerprints;
	}

	public boolean isSearchLocalStorage() {
		return searchLocalStorage;
	}

	public void setSearchLocalStorage(boolean searchLocalStorage) {
		this.searchLocalStorage = searchLocalStorage;
	}

	/**
	 * The index returned belongs to signature i, matching trustedCertFingerprintIndex in that
	 * signature's NGLSignatureContents.
	 */
	public int getTrustedFingerprintIndex(int i) {
		return nglSignedProfile.getNGLTrustedFingerprintIndex(i);
	}
	
	public NGLFingerprintAlgo getASNPHashAlgo(int i) {
		return nglSignedProfile.getNGLFingerprintAlgo(i);
	}

	public String getASNPSpecVersion() {
		return nglSignedProfile.getSpecVersion();
	}
	
	public String getAsnpHeader(int i) {
		return nglSignedProfile.getBase64UrlSignatureHeader(i);
	}
	
	public String getPayload() {
		return nglSignedProfile.getPayload();
	}


	public NGLSignAlgo getASNPSignAlgo(int i) {
		return nglSignedProfile.getNGLSignAlgo(i);
	}
}

/*
 * Mutable bean for one certificate entry, holding its id, subject name, hex serial number, SHA-1
 * hash, download path and sequence id; NGLSignatureContents keeps a list of these.
 */
package coldfusion.license.ngl.security;

public class NGLCertificateHeader {
	private String certificateId;
	private String subjectName;
	private String hexSerialNumber;
	private String sha1Hash;
	private String downloadPath;
	private int sequenceId;

	/**
	 * Leaves every string null and sequenceId at 0, so callers using this constructor must fill
	 * the fields through the setters.
	 */
	public NGLCertificateHeader() {
	}

	/**
	 * Assigns all six fields at once, in the order the parameters are listed.
	 */
	public NGLCertificateHeader(String certificateId, String subjectName, String hexSerialNumber, String sha1Hash,
			String downloadPath, int sequenceId) {
		this.certificateId = certificateId;
		this.subjectName = subjectName;
		this.hexSerialNumber = hexSerialNumber;
		this.sha1Hash = sha1Hash;
		this.downloadPath = downloadPath;
		this.sequenceId = sequenceId;
	}

	public String getCertificateId() {
		return certificateId;
	}

	public void setCertificateId(String certificateId) {
		this.certificateId = certificateId;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getHexSerialNumber() {
		return hexSerialNumber;
	}

	public void setHexSerialNumber(String hexSerialNumber) {
		this.hexSerialNumber = hexSerialNumber;
	}

	public String getSha1Hash() {
		return sha1Hash;
	}

	public void setSha1Hash(String sha1Hash) {
		this.sha1Hash = sha1Hash;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public int getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(int sequenceId) {
		this.sequenceId = sequenceId;
	}
}

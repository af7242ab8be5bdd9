/*
 * Loads, holds and writes back a signed JSON profile; the isOc flag picks the operating-config
 * form or the asnp form, which differ in wrapper key, spec-version key and source directory.
 * deserialize reads the file, unwraps an optional wrapper, takes the spec version, payload and
 * signature pairs, then decodes each header into an NGLSignatureContents holding algorithms,
 * trusted-fingerprint index and certificate headers. signatures and signatureContents stay
 * index-aligned, so the indexed accessors pair them by position. serialize writes back only the
 * spec version, payload and raw pairs, because the decoded contents are rebuilt from the headers
 * on the next read.
 */
package coldfusion.license.ngl.profile.impl;

import coldfusion.license.ngl.operationConfig.OperationConfig;
import coldfusion.license.ngl.os.OSManager;
import coldfusion.license.ngl.os.OSManagerFactory;
import coldfusion.license.ngl.security.NGLCertificateHeader;
import coldfusion.license.ngl.security.NGLFingerprintAlgo;
import coldfusion.license.ngl.security.NGLSignAlgo;
import coldfusion.license.ngl.security.NGLSignature;
import coldfusion.license.ngl.security.NGLSignatureContents;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.license.ngl.util.NGLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
This class is designed for both operating profile and license profile.
Dual-use is achieved by a flag (isOc) to indicate whether this object
is for operating profile or not.
*/     
public class NGLSignedProfile {
	
	private String  specVersion;
	private boolean isOc;
	private String  payload;
	private List<NGLSignature> signatures;
	private List<NGLSignatureContents> signatureContents;
	public final static int MIN_NUMBER_OF_CERTS = 2;
	public static String PAYLOAD = "payload";
	
	
    // Fields of the operating profile JSON file
    private static final String OPERATING_CONFIG     = "operatingConfig";
    /**
     * Optional wrapper keys. When either is present, deserialize descends into the one chosen by
     * isOc and ignores the other.
     */
    private static final String ASNP                 = "asnp";
    private static final String OC_SPEC_VERSION      = "ocSpecVersion"; 
    private static final String ASNP_SPEC_VERSION    = "asnpSpecVersion"; 
    
    private static final String SIGNATURES           = "signatures";
    private static final String HEADER               = "header";
    private static final String SIGNATURE            = "signature";

    // Fields of the signature-header JSON file
    private static final String CONTENT_SIGNATURE_ALGO         = "contentSignatureAlg";
	/**
	 * Header values are matched case-sensitively in deserialize, so rs384 is not recognised and
	 * takes the default branch; the same holds for the fingerprint names below.
	 */
	private static final String RS384A_ALGO = "RS384";
	private static final String RS256_ALGO = "RS256";
    private static final String TRUSTED_CERT_FINGERPRINT_ALGO  = "trustedCertFingerprintAlg";
	private static final String SHA384_ALGO = "SHA384";
	private static final String SHA256_ALGO = "SHA256";
    private static final String TRUSTED_CERT_FINGERPRINT_INDEX = "trustedCertFingerprintIndex";

    // Fields of the signature-header certificate JSON file
    private static final String CERTIFICATE_DETAILS     = "certificateDetails";
    /**
     * Each certificate entry must carry all six keys listed here. A missing key raises
     * JSONException, and the whole load then returns null.
     */
    private static final String ID                      = "id";
    private static final String SUBJECT_NAME            = "subjectName";
    private static final String HEX_SERIAL_NUMBER       = "hexSerialNumber";
    private static final String SHA1_HASH               = "sha1Hash";
    private static final String DOWNLOAD_PATH           = "downloadPath";
    private static final String SEQUENCE                = "sequence";

    private static String NPD_PRECEDENCE = "npdPrecedence";
    public static final String ASNPS = "Asnps";
    /**
     * Created once at class load; getConfigDirectory asks it for the base program-data directory
     * on every call.
     */
    public static OSManager osManager = OSManagerFactory.INSTANCE.getOSManager();
	
	/**
	 * Keeps the list references passed in, so setSignature later changes the same NGLSignature
	 * objects the caller holds.
	 */
	public NGLSignedProfile(String specVersion, 
							boolean isOc, 
							String payload, 
							List<NGLSignature> signatures,
							List<NGLSignatureContents> signatureContents)
	{
		this.specVersion = specVersion;
		this.isOc = isOc;
		this.payload = payload;
		this.signatures = signatures;
		this.signatureContents = signatureContents;
	}
	
	public String getSpecVersion() {
		return specVersion;
	}

	public void setSpecVersion(String specVersion) {
		this.specVersion = specVersion;
	}

	public boolean isOc() {
		return isOc;
	}

	public void setOc(boolean isOc) {
		this.isOc = isOc;
	}

	public String getPayload() 
	{
		return this.payload;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}

	public List<NGLSignature> getSignatures()
	{
		return this.signatures;
	}

	public void setSignatures(List<NGLSignature> signatures) 
	{
		this.signatures = signatures;
	}
	
	public List<NGLSignatureContents> getSignatureContents()
	{
		return this.signatureContents;
	}
	
	public void setSignatureContents(List<NGLSignatureContents> signatureContents)
	{
		this.signatureContents = signatureContents;
	}

	public int getSignatureCount()
	{
		return this.signatures.size();
	}

	/**
	 * Unlike the checked accessors below, an out-of-range index here throws from List.get instead
	 * of returning a sentinel.
	 */
	public String getBase64UrlSignature(int index)
	{
		return (String) (this.signatures.get(index)).getBase64UrlSignature();
	}

	public int getNumberOfCertificates(int index)
	{
		return this.signatureContents.get(index).getCertificateHeaders().size();
	}

	public NGLSignatureContents getSignatureContents(int index)
	{
		return (NGLSignatureContents)getSignatureContents().get(index);
	}
	/**
	 * Returns -1 for an index at or past the end. deserialize also stores -1 when a header has no
	 * index, so callers see both cases alike. With two signatures, index 2 gives -1, and a
	 * negative index still throws.
	 */
	public int getNGLTrustedFingerprintIndex(int index) {
		return index >= signatureContents.size() ? -1 : this.signatureContents.get(index).getTrustedCertFingerprintIndex(); 
	}

	public NGLFingerprintAlgo getNGLFingerprintAlgo(int index)
	{
		return index >= signatureContents.size() ? NGLFingerprintAlgo.INVALID_ALGO:this.signatureContents.get(index).getFingerprintAlgo();
	}

	/**
	 * Returns an empty string past the end. This bound uses signatures while its neighbours use
	 * signatureContents; after deserialize both lists have the same length.
	 */
	public String getBase64UrlSignatureHeader(int index)
	{
		return index >= signatures.size() ? "":(signatures.get(index)).getBase64UrlHeader();
	}

	public NGLSignAlgo getNGLSignAlgo(int index)
	{
		return index >= signatureContents.size() ? NGLSignAlgo.INVALID_ALGO:this.signatureContents.get(index).getSignAlgo();
	}
	     
	/**
	 * For operating configs, inputFileName is resolved inside getConfigDirectory(true); otherwise
	 * it is read as a path as given. A format error, IOException or JSONException is logged and
	 * yields null. Other exception types, such as IllegalArgumentException from Base64 decoding,
	 * are not caught and reach the caller.
	 */
	public static NGLSignedProfile deserialize(String inputFileName, boolean isOc) {

    	NGLSignedProfile signedProfile = null;
        try {
        	String inputString;
        	if(isOc)
        		inputString = NGLUtil.readFile(getConfigDirectory(true)+File.separator+inputFileName);
        	else
        		inputString = NGLUtil.readFile(inputFileName);
        		
            JSONObject jsonObject = new JSONObject(inputString);
            // Get and verify the operating profile; abort on any missing element
            if(jsonObject.has(OPERATING_CONFIG) || jsonObject.has(ASNP)) {
            	// Wrapped form: the key matching isOc must exist. For example, a file holding only
            	// asnp but read with isOc true makes get(OPERATING_CONFIG) throw JSONException, so
            	// the load returns null.
            	jsonObject = isOc?(JSONObject) jsonObject.get(OPERATING_CONFIG):(JSONObject) jsonObject.get(ASNP);
            }else if(!(jsonObject.has(OC_SPEC_VERSION) || jsonObject.has(ASNP_SPEC_VERSION)) || !jsonObject.has(SIGNATURES)) {
            	// Only the unwrapped form gets this presence check. The wrapped form depends on
            	// getString and getJSONArray throwing when a key is missing.
            	NGLLogUtil.logInfo("Invalid OperatingConfig format: "+getConfigDirectory(isOc)+File.separator+inputFileName,false);
            	return null;
            }
            // Only the key matching isOc is read. An unwrapped file that carries the other
            // spec-version key passes the check above and then fails here with JSONException.
            String specVersion = isOc?jsonObject.getString(OC_SPEC_VERSION):jsonObject.getString(ASNP_SPEC_VERSION);
            String payload = jsonObject.getString(PAYLOAD);
            
            List<NGLSignature> signatures = new ArrayList<NGLSignature>();
            List<NGLSignatureContents> signaturesContents = new ArrayList<NGLSignatureContents>();
     
            JSONArray signaturesArray = jsonObject.getJSONArray(SIGNATURES);
            // The first pass copies each raw header and signature unchanged; the second pass
            // decodes the headers.
            for (int i = 0; i < signaturesArray.length(); i++) { 
                JSONObject elem = signaturesArray.getJSONObject(i);
                String header = elem.getString(HEADER);
                String signature = elem.getString(SIGNATURE);
                NGLSignature sig = new NGLSignature(header,signature);
                signatures.add(sig);
            }
            
            for (int i = 0; i < signatures.size(); i++) {
            	NGLSignatureContents nglSignatureContents = new NGLSignatureContents();
            	// The header is decoded next with the standard Base64 alphabet, so text containing
            	// - or _ makes decode throw IllegalArgumentException; the bytes are turned into
            	// text with the platform default charset.
            	NGLSignature sig = signatures.get(i);
            
            	//Decode the header
            	String decodedHeader = new String(Base64.getDecoder().decode(sig.getBase64UrlHeader()));
            	JSONObject headerAsJSONObject = new JSONObject(decodedHeader);
            		
            	//Grab the contentSignatureAlg; unknown values fall back to SHA512withRSA
            	String signAlg = headerAsJSONObject.getString(CONTENT_SIGNATURE_ALGO);
            	NGLSignAlgo nglSignAlg = null;
            	// Example: RS384 gives SHA384withRSA, while RS512 or an empty string gives
            	// SHA512withRSA.
            	switch(signAlg) {
					case RS384A_ALGO: nglSignAlg = NGLSignAlgo.SHA384withRSA;
									break;
					case RS256_ALGO: nglSignAlg = NGLSignAlgo.SHA256withRSA;
									break;
					default: nglSignAlg=NGLSignAlgo.SHA512withRSA;
				            }
				nglSignatureContents.setSignAlgo(nglSignAlg);

            	//Grab the trustedCertFingerprintAlg; unknown values fall back to SHA512
            	String fpAlg = headerAsJSONObject.getString(TRUSTED_CERT_FINGERPRINT_ALGO);
            	NGLFingerprintAlgo nglFpAlg = null;
            	switch(fpAlg) {
					case SHA384_ALGO: nglFpAlg = NGLFingerprintAlgo.SHA384;
									break;
					case SHA256_ALGO: nglFpAlg = NGLFingerprintAlgo.SHA256;
									break;
					default: nglFpAlg = NGLFingerprintAlgo.SHA512;
				           }
            	nglSignatureContents.setFingerprintAlgo(nglFpAlg);

           		//Grab and set the trustedCertFingerprintIndex; -1 when absent
            	int trustedCertFingerprintIndex = -1;
            	// A present but non-numeric value makes getInt throw JSONException, which aborts
            	// the whole load.
            	if(headerAsJSONObject.has(TRUSTED_CERT_FINGERPRINT_INDEX))
            		trustedCertFingerprintIndex = headerAsJSONObject.getInt(TRUSTED_CERT_FINGERPRINT_INDEX);
            	nglSignatureContents.setTrustedCertFingerprintIndex(trustedCertFingerprintIndex);
            	// The certificate array is required, and an empty array yields a contents entry
            	// with no certificate headers.
            	JSONArray certificates = headerAsJSONObject.getJSONArray(CERTIFICATE_DETAILS);
            	
            	List<NGLCertificateHeader> certHeaders = new ArrayList<NGLCertificateHeader>();
            	for (int j = 0; j < certificates.length(); ++j) { 
            		JSONObject certObj = certificates.getJSONObject(j);
            		NGLCertificateHeader certHeader = new NGLCertificateHeader();
            		certHeader.setCertificateId(certObj.getString(ID));
            		certHeader.setSubjectName(certObj.getString(SUBJECT_NAME));
            		certHeader.setHexSerialNumber(certObj.getString(HEX_SERIAL_NUMBER));
            		certHeader.setSha1Hash(certObj.getString(SHA1_HASH));
            		certHeader.setDownloadPath(certObj.getString(DOWNLOAD_PATH));
            		certHeader.setSequenceId(certObj.getInt(SEQUENCE));
            		certHeaders.add(certHeader);
            	}
            	nglSignatureContents.setCertificateHeaders(certHeaders);
            	signaturesContents.add(nglSignatureContents);
            }
            // Built only after every signature has been parsed, so callers never receive a partly
            // filled profile.
            signedProfile = new NGLSignedProfile(specVersion, 
                    isOc, 
                    payload, 
                    signatures,
                    signaturesContents);

        }
        catch (IOException ioe) {
        	NGLLogUtil.logError("Error decoding signature from OperatingConfig file: "+getConfigDirectory(isOc)+File.separator+inputFileName, ioe , false);
        }
        catch (JSONException jsone) {
        	NGLLogUtil.logError("Error parsing OperatingConfig file: "+getConfigDirectory(isOc)+File.separator+inputFileName, jsone, false);
        } 
        return signedProfile;
    }
	
	/**
	 * Joins the OS manager's program-data directory, the platform separator, and either the
	 * operating-config directory name or Asnps. For example, with base /data and separator /, isOc
	 * false gives /data/Asnps.
	 */
	public static String getConfigDirectory(boolean isOc)
	{
		StringBuilder adobeOCProgramDataPath = new StringBuilder();
		String adobeProgramDataPath = osManager.getAdobeColdfusionProgramDataDirectory();
		adobeOCProgramDataPath.append(adobeProgramDataPath);
		adobeOCProgramDataPath.append(File.separator);
		adobeOCProgramDataPath.append(isOc?OperationConfig.OPERATING_CONFIGS_DIRECTORY_NAME:ASNPS);
		return adobeOCProgramDataPath.toString();
	}

	/**
	 * An index past the end is silently ignored. Only the signature text changes; the header and
	 * its decoded contents stay as they were.
	 */
	public void setSignature(int i, String signature) {
		if(i<signatures.size()) {
			NGLSignature sign = signatures.get(i);
			sign.setBase64UrlSignature(signature);
		}
	}
	
	/**
	 * Writes the unwrapped form, which deserialize accepts through its second branch. Decoded
	 * signature contents are not written, because the headers still carry them.
	 */
	public static String serialize(NGLSignedProfile sp) throws JSONException
	{
		boolean isOc = sp.isOc();
		JSONObject signedPofileJSON = new JSONObject();
		JSONArray signaturesArray = new JSONArray();
		if(isOc){
			signedPofileJSON.put(OC_SPEC_VERSION,sp.getSpecVersion());
		} 
		else {
			signedPofileJSON.put(ASNP_SPEC_VERSION,sp.getSpecVersion());
		}
		signedPofileJSON.put(PAYLOAD,sp.getPayload());
		for(int i=0;i<sp.getSignatureCount();i++) {
			NGLSignature sign = sp.getSignatures().get(i);
			JSONObject signJSON = new JSONObject();
			signJSON.put(HEADER,sign.getBase64UrlHeader());
			signJSON.put(SIGNATURE, sign.getBase64UrlSignature());
			signaturesArray.put(signJSON);
		}
		signedPofileJSON.put(SIGNATURES, signaturesArray);
		return signedPofileJSON.toString();
	}	  
}

/*
 * Checks that a JSON response carries a valid SHA512withRSA signature. verifySignature reads the
 * nested signature object, then calls loadCertificate for its identifier. loadCertificate reads
 * the matching certificate file and accepts its public key only if the certificate's SHA-256
 * fingerprint is one listed for the current environment; accepted keys go into the shared static
 * keyMap. The signed bytes are rebuilt by sortAndRemoveSignature, which drops the signature member
 * and serializes the other keys in sorted order through the shared Jackson mapper.
 */
package coldfusion.license.ngl.security;

import coldfusion.license.ngl.environment.EnvironmentDiscoverer;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.server.CFService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LpsSignUtils {

	private static final String SIGNATURE = "signature";
	private static final String SIGNATURE_IDENTIFIER = "sigIdentifier";
	private static final String SIGNING_ALGORITHM = "SHA512withRSA";
	private static final String FINGERPRINT_ALGORITHM = "SHA-256";
	private static String CERT_STORE_PATH = CFService.getLibPath() + File.separator + "certs"
												+ File.separator;
	/**
	 * Holds public keys only for certificates whose fingerprint matched; an identifier missing
	 * here makes verifySignature return false.
	 */
	private static Map<String, PublicKey> keyMap = new HashMap<>();
	private static ObjectMapper mapper = new ObjectMapper();

	public static final String LPS_CERT_PREFIX = "lps_";
	public static final String LPS_CERT_SUFFIX = ".crt";

	private static final void loadCertificate(String identifier) {
		// A cached identifier skips the file read and the fingerprint check entirely; identifiers
		// that failed are never cached, so each later call tries again.
		if (keyMap.containsKey(identifier)) {
			return;
		}
		String certFile = CERT_STORE_PATH + LPS_CERT_PREFIX + identifier + LPS_CERT_SUFFIX;
		Exception baseException = null;
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			FileInputStream certInputStream = new FileInputStream(certFile);
			X509Certificate certificate = (X509Certificate) certificateFactory
					.generateCertificate(certInputStream);
			PublicKey publicKey = certificate.getPublicKey();
			byte[] certEncoded = certificate.getEncoded();

			// calculate fingerprint
			MessageDigest sha256 = MessageDigest.getInstance(FINGERPRINT_ALGORITHM);
			// The fingerprint is lowercase hex of SHA-256 over the certificate's DER encoding, 64
			// characters; the case-insensitive compare below also accepts uppercase entries.
			String computedFingerprint = bytesToHex(sha256.digest(certEncoded));

			String[] fingerprints = LpsFingerprints
					.getFingerPrints(EnvironmentDiscoverer.INSTANCE.getEnvironment());
			boolean fingerprintMatched = false;
			for (String fingerprint : fingerprints) {
				if(computedFingerprint.equalsIgnoreCase(fingerprint)) {
					fingerprintMatched = true;
					break;
				}
			}
			// On a mismatch the key is logged and not cached, so the caller's keyMap lookup fails
			// and verification returns false.
			if (!fingerprintMatched) {
				NGLLogUtil.logError("NGL.Lps.fingerprint.mismatch", certFile, null);
				return;
			}
			keyMap.put(identifier, publicKey);
		} catch (CertificateException e) {
			baseException = e;
			NGLLogUtil.logDebug("Could not create certificate from certificate file", false);
		} catch (FileNotFoundException e) {
			baseException = e;
			NGLLogUtil.logDebug("Certificate file is missing", false);
		} catch (NoSuchAlgorithmException e) {
			baseException = e;
			NGLLogUtil.logDebug("Fingerprint algorithm is not available", false);
		}
		// Each of the three caught failures leaves the key uncached and is logged once here, with
		// its cause.
		if (baseException != null) {
			NGLLogUtil.logError("NGL.Lps.certificate.error", baseException);
		}

	}

	/*
	 * Converts the given bytes to a lowercase hex string
	 */
	private static String bytesToHex(byte[] bytes) {
		StringBuilder hexString = new StringBuilder();
		for (byte b : bytes) {
			// Each byte becomes exactly two digits, e.g. byte 10 gives "0a" and byte -1 gives
			// "ff", so 32 digest bytes give 64 characters.
			hexString.append(String.format("%02x", b));
		}
		return hexString.toString();
	}

	/*
	 * LPS can append signature to response. If response contains signature, this function
	 * verifies the response with SHA512withRSA using the certificate named by the signature identifier.
	 */
	public static final boolean verifySignature(JsonObject response) {
		// A response without a signature member falls straight to return false, so an unsigned
		// response never verifies.
		if (response.has(SIGNATURE)) {
			JsonObject signatureObject = response.getJsonObject(SIGNATURE);
			// The inner field, also named "signature", holds the base64 signature bytes, and
			// sigIdentifier names the certificate to check them against.
			String base64Signature = signatureObject.getString("signature");
			byte[] signatureBytes = Base64.getDecoder().decode(base64Signature.getBytes(
					StandardCharsets.UTF_8));
			String identifier = signatureObject.getString(SIGNATURE_IDENTIFIER);
			// loadCertificate must run before the lookup; for an identifier already cached it
			// returns at once.
			loadCertificate(identifier);
			if (!keyMap.containsKey(identifier)) {
				return false;
			}
			PublicKey publicKey = keyMap.get(identifier);
			try {
				Signature signature = Signature.getInstance(SIGNING_ALGORITHM);
				signature.initVerify(publicKey);
				// The signed text is the response with its signature member removed and keys
				// sorted, so the key order in the received JSON does not matter.
				String updatedResponse = sortAndRemoveSignature(response);
				signature.update(updatedResponse.getBytes());
				// A signature that does not match returns false here; the exceptions caught below
				// fall through to the final return false.
				return signature.verify(signatureBytes);
			} catch (InvalidKeyException | SignatureException e) {
				NGLLogUtil.logDebug("Error while loading public key", false);
			} catch (NoSuchAlgorithmException e) {
				NGLLogUtil.logDebug("Signature algorithm is not available", false);
			} catch (JsonProcessingException e) {
				NGLLogUtil.logDebug("Response is not a valid JSON", false);
			}
		}
		return false;
	}

	/*
	 * Method removes signature from response and serializes the remaining key value pairs sorted by key.
	 */
	private static String sortAndRemoveSignature(JsonObject obj) throws JsonProcessingException {
		// The LinkedHashMap keeps the sorted key order for Jackson, e.g.
		// {"b":1,"a":2,"signature":{...}} is written as {"a":2,"b":1}.
		Iterator<?> keys = obj.sortedKeys();
		Map<String, Object> map = new LinkedHashMap<>();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (!key.equals(SIGNATURE)) {
				map.put(key, obj.get(key));
			}
		}
		return mapper.writeValueAsString(map);
	}

}

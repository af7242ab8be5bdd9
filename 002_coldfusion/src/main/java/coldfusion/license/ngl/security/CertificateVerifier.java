/*
 * Checks certificates and signatures for the licensing code: a SHA-1 match against a given hex
 * hash, a chain check that each certificate is signed by the next and ends in a known fingerprint,
 * and verification of a base64url signature with a certificate's public key. The class holds no
 * state, and failures of hashing, verification or decoding are logged and reported as false.
 */
package coldfusion.license.ngl.security;

import coldfusion.license.ngl.util.NGLLogUtil;

import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class CertificateVerifier {

    public boolean verifyCertificateHash(X509Certificate certData, String sha1Hash) {
        String certHash = null;
        try {
            // DigestUtils gives lowercase hex, so the comparison ignores case; a null expected
            // hash gives false.
            certHash = DigestUtils.sha1Hex(certData.getEncoded());
        } catch (CertificateEncodingException e) {
            NGLLogUtil.logError("Could not create hash from certificate", e, false);
            return false;
        }

        return certHash.equalsIgnoreCase(sha1Hash);
    }

    public boolean verifyCertificateTrustChain(List<X509Certificate> certDataList, String[] fingerprints,
                                               NGLFingerprintAlgo asnpHashAlgo, int trustedFingerprintIndex) {

        // The list runs from subject to issuer: for three certificates the pairs are (0,1) and
        // (1,2), and the dates of certificates 1 and 2 are checked against the current time.
        for (int i = 1, size = certDataList.size(); i < size; i++) {
            X509Certificate subject = certDataList.get(i-1);
            X509Certificate issuer = certDataList.get(i);
            try {
                subject.verify(issuer.getPublicKey());
            } catch(Exception e) {
                NGLLogUtil.logError("Could not verify trust relationship between the certificates", e, false);
                return false;
            }

            Date issuerBefore = issuer.getNotBefore();
            Date issuerAfter = issuer.getNotAfter();
            Date now = new Date();
            if (issuerBefore.compareTo(now) > 0 || issuerAfter.compareTo(now) < 0) {
                NGLLogUtil.logInfo("Certificate fails the time validity conditions", false);
                return false;
            }
        }
        // The last certificate in the list is the one pinned against the fingerprints, so the list
        // must hold at least one certificate.
        String lastCertFingerprintHex = createFingerprintHex(certDataList.get(certDataList.size() - 1), asnpHashAlgo);
        String referenceFingerprint = null;
        int count = 0;
        int size = fingerprints.length;
        // The trusted index is tried first; an out-of-range index such as -1 simply falls through
        // to scanning every fingerprint.
        if (trustedFingerprintIndex >= 0 && trustedFingerprintIndex < size) {
            referenceFingerprint = fingerprints[trustedFingerprintIndex];
            if (lastCertFingerprintHex.equalsIgnoreCase(referenceFingerprint)) {
                return  true;
            }
        }
        for (; count < size; count++){
            referenceFingerprint = fingerprints[count];
            if (lastCertFingerprintHex.equalsIgnoreCase(referenceFingerprint)) {
                return true;
            }
        }
        NGLLogUtil.logInfo("Fingerprint mismatch", false);
        return false;
    }
    private String createFingerprintHex(X509Certificate cert, NGLFingerprintAlgo algo) {
        try {
            // Chosen by the enum constant's name; SHA512 and any other name both use SHA-512, and
            // an encoding failure yields an empty string.
            switch (algo.name()) {
                case "SHA256":
                    return DigestUtils.sha256Hex(cert.getEncoded());
                case "SHA384":
                    return DigestUtils.sha384Hex(cert.getEncoded());
                case "SHA512":
                default:
                    return DigestUtils.sha512Hex(cert.getEncoded());
            }
        }catch (Exception e){
            return  "";
        }
    }

    public boolean verifySignatureWithCertificate(X509Certificate verifierCertificate, String signedPayload,
                                                  String signature, NGLSignAlgo asnpSignAlgo){
        PublicKey publicKey = verifierCertificate.getPublicKey();
        try {
            // Accepts the URL-safe alphabet with or without padding; the enum name is passed as
            // the JCA algorithm name, and the payload bytes use the platform default charset.
            byte[] decodedSignature = Base64.getUrlDecoder().decode(signature);
            Signature signVerifier = Signature.getInstance(asnpSignAlgo.name());
            signVerifier.initVerify(publicKey);
            signVerifier.update(signedPayload.getBytes());
            return signVerifier.verify(decodedSignature);
        }
        catch (Exception e){
            NGLLogUtil.logError("Signature validation failed", e, false);
            return false;
        }
    }

}

package coldfusion.license.security;

import coldfusion.license.pojo.SignatureModel;

import java.io.FileInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

/**
 * Verify(signature) util for license
 */
public class LicenseSecurity {
    /**
     * Get the public certificate
     * @param fileName path of the cert
     * @return public certificate object, or null if it cannot be loaded
     */
    private static X509Certificate loadPublicKey(String fileName) {
        X509Certificate cfPublicCertificate = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            try (FileInputStream fis = new FileInputStream(fileName)) {
                cfPublicCertificate = (X509Certificate) cf.generateCertificate(fis);
            }
        } catch (Exception e) {

        }
        // Null when the file cannot be read or parsed.
        return cfPublicCertificate;
    }

    /**
     * Method to get all the certificates and validate content
     * @param data content to test as string
     * @param signatureModelList signature for data in list. Key of each entry decides cert used for validation.
     * @param certDir certificates directory
     * @return true if signature is from intended agent
     */
    public static Boolean isValidSignature(String data, List<SignatureModel> signatureModelList, String certDir) {
        // A missing or empty list counts as unsigned.
        if (signatureModelList == null || signatureModelList.size() < 1)
            return false;
        for (SignatureModel signatureModel : signatureModelList) {
            Boolean validSignature = isValidSignature(data, signatureModel.getSignature(), CertificateId.valueOf(signatureModel.getKey()), certDir);
            // Every entry must verify; one failure rejects the whole list.
            if (!validSignature) return false;
        }
        return true;
    }

    /**
     * Method to validate content using signature, certificate
     * @param data content to test as string
     * @param signature digital signature for data in base64
     * @param certificateId cert
     * @param certDir certificates directory
     * @return true if signature is from intended agent
     */
    private static Boolean isValidSignature(String data, String signature, CertificateId certificateId, String certDir) {
        Boolean isValid = false;
        // Path is plain concatenation, so certDir must end with a separator, e.g. "certs/" plus
        // the id plus ".pem".
        X509Certificate cfPublicCertificate = loadPublicKey(certDir + certificateId.getCertificateId() + ".pem");
        try {
            // An expired or not-yet-valid certificate throws here, and so does a null one from a
            // failed load; both end as false.
            cfPublicCertificate.checkValidity();

            // The signer must have signed the same UTF-8 bytes, or verification fails.
            byte[] dataBytes = data.getBytes("UTF8");
            Signature sig = Signature.getInstance("SHA512WithRSA");
            sig.initVerify(cfPublicCertificate);
            sig.update(dataBytes);
            byte[] signatureBytes = Base64.getDecoder().decode(signature);
            isValid = sig.verify(signatureBytes);
        } catch (Exception e) {

        }
        return isValid;
    }
}

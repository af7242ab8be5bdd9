package coldfusion.license.ngl.COP;

import coldfusion.license.ngl.security.CertificateStorage;
import coldfusion.license.ngl.security.CertificateVerifier;
import coldfusion.license.ngl.security.NGLCertificateHeader;
import coldfusion.license.ngl.security.SPValidityCheckParams;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.util.RB;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts a signed profile only when it has at least two signatures and every one of them passes
 * all checks. The first failed check returns false.
 */
public class COPVerifier {

    private COPVerifierConfig config;

    public COPVerifier(COPVerifierConfig config) {
        this.config = config;
    }

    /**
     * Each signature gets the checks in this order: duplicate, certificate lookup and hash, trust
     * chain, then signature.
     */
    public boolean isValidSignedProfile(SPValidityCheckParams certVerifierConfig) {
        CertificateVerifier certificateVerifier = config.getCertVerifier();
        CertificateStorage certStorage = CertificateStorage.INSTANCE;

        // We proceed only if NGL has two or more signatures
        if (certVerifierConfig.getASNPSignatureCount() < 2) {
            return false;
        }

        // 1. Perform all checks for every ASNP signature.
        for (int i = 0; i < certVerifierConfig.getASNPSignatureCount(); i++) {
           //1.1 Verify that the given ASNP signatures are not the same. If same, reject the profile.
            String signature = certVerifierConfig.getBase64UrlSignature(i);
            // Each signature is compared only with later ones, so each pair is checked once. For
            // example, three signatures give pairs (0,1), (0,2) and (1,2).
            for (int j = i + 1; j < certVerifierConfig.getASNPSignatureCount(); j++) {
                String nextSignature = certVerifierConfig.getBase64UrlSignature(j);
                if (signature.equals(nextSignature)) {
                    NGLLogUtil.logError(RB.getString(NGLLogUtil.class, "NGL.FRL.signatures.same"));
                    return false;
                }
            }

            //1.2 Verify that the certs used for signing the ASNP have not been modified.
            List<NGLCertificateHeader> asnpCertInfoList = new ArrayList<NGLCertificateHeader>();
            List<X509Certificate> certDataList = new ArrayList<X509Certificate>();

            // Sequence IDs are expected to run from 1 to numOfCerts. start is the next ID to
            // collect.
            int start = 1;

            int numOfCerts = certVerifierConfig.getNumberOfCerts(i);
            // Each signature must carry at least two certificates, or the profile is rejected.
            if (numOfCerts < 2) {
                NGLLogUtil.logError(RB.getString(NGLLogUtil.class, "NGL.FRL.signatures.minimum", 2));
                return false;
            }
            // When IDs 1..n all exist, each pass collects at least the next one, so reverse order
            // needs exactly n passes. A missing ID stalls start, and the list never fills.
            int loopCount = 0;
            while (asnpCertInfoList.size() < numOfCerts) {
                for (int j = 0; j < numOfCerts; j++) {
                    // Collect the certificate headers ordered by their sequence IDs
                    if (certVerifierConfig.getASNPSignatureContents(i).getCertificateHeaders(j).getSequenceId() == start) {

                        NGLCertificateHeader certBlob = certVerifierConfig.getASNPSignatureContents(i).getCertificateHeaders(j);
                        asnpCertInfoList.add(certBlob);
                        // Stops the pass once the last ID is taken, so the list never exceeds
                        // numOfCerts.
                        if (++start > numOfCerts) {
                            break;
                        }
                    }
                }

                // Don't proceed, if, somehow there is contention between sequence IDs in the NGL.
                if (++loopCount > numOfCerts) {
                    return false;
                }
            }

            // Index 0 holds the header with sequence ID 1. certDataList keeps this order.
            for (int j = 0; j < numOfCerts; j++) {
                X509Certificate certData = certStorage.getFromUserCertStore(asnpCertInfoList.get(j).getSubjectName()
                        , asnpCertInfoList.get(j).getHexSerialNumber(), asnpCertInfoList.get(j).getSha1Hash());

                // The user store is searched first, and the disk only when the store has no match.
                if (certData == null) {
                    certData = certStorage.fetchCertificateFromDisk(asnpCertInfoList.get(j).getSubjectName(), asnpCertInfoList.get(j).getHexSerialNumber(), asnpCertInfoList.get(j).getSha1Hash());
                }

                if (certData == null) {
                    NGLLogUtil.logError(RB.getString(NGLLogUtil.class, "NGL.FRl.certificate.error"));

                    return false;
                }

                // The hash is checked even for certificates found in the store.
                boolean certHashVerified = certificateVerifier.verifyCertificateHash(certData, asnpCertInfoList.get(j).getSha1Hash());
                if (!certHashVerified) {
                    NGLLogUtil.logError(RB.getString(NGLLogUtil.class, "NGL.FRL.certificatehas.error"));
                    return false;
                }

                certDataList.add(certData);
            }

            //1.3 Verify that the certs used for signing the ASNP chain up to one of the trusted fingerprints.
            boolean certChainVerified = certificateVerifier.verifyCertificateTrustChain(certDataList, certVerifierConfig.getFingerprints(), certVerifierConfig.getASNPHashAlgo(i), certVerifierConfig.getTrustedFingerprintIndex(i));
            if (!certChainVerified) {
                NGLLogUtil.logError(RB.getString(NGLLogUtil.class, "NGL.FRL.certificatechain.error"));
                return false;
            }

            //1.4 Verify that the ASNP signatures in the NGL are indeed signed by the respective certificates belonging to these signatures
            // Form the signed data from the ASNP version, ASNP header and payload and perform an actual signature verification
            StringBuilder asnpSignedPayload = new StringBuilder();
            // The version and its dot are added only when the version is not blank. Version "1",
            // header "h" and payload "p" give "1.h.p". A blank version gives "h.p".
            if (certVerifierConfig.getASNPSpecVersion().trim().length() != 0) {
                asnpSignedPayload.append(certVerifierConfig.getASNPSpecVersion()).append(".");
            }
            asnpSignedPayload.append(certVerifierConfig.getAsnpHeader(i)).append(".");
            asnpSignedPayload.append(certVerifierConfig.getPayload());

            // The signature is checked against the certificate with sequence ID 1.
            boolean certVerificationStatus = certificateVerifier.verifySignatureWithCertificate(certDataList.get(0), asnpSignedPayload.toString(),
                    certVerifierConfig.getBase64UrlSignature(i), certVerifierConfig.getASNPSignAlgo(i));

            if (!certVerificationStatus) {
                NGLLogUtil.logError(RB.getString(NGLLogUtil.class, "NGL.FRL.signature.mismatch"));

                return false;
            }
        }

        return true;
    }
}

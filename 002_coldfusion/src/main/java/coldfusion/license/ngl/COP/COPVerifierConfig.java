/*
 * Holds what COPVerifier needs: construction from a certificate path builds a new certificate
 * verifier and web API connector, and only the verifier is exposed.
 */
package coldfusion.license.ngl.COP;

import coldfusion.license.ngl.security.CertificateVerifier;

public class COPVerifierConfig {

    private String certPath;
    private CertificateVerifier certVerifier;
    private COPWebAPIConnector copWebAPIConnector;

    public COPVerifierConfig(String certPath) {
        this.certPath = certPath;
        certVerifier = new CertificateVerifier();
        copWebAPIConnector = new COPWebAPIConnector();
    }

    public CertificateVerifier getCertVerifier() {
        return certVerifier;
    }
}

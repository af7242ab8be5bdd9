/*
 * Checks which source strings count as remote. A multi-letter scheme followed by //, such as https
 * or s3+v2, is remote. Drive-letter paths, a one-letter scheme, absolute paths and null are not.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DocumentSourceClassifierTest {

    @Test
    void onlyASchemeWithSlashesIsRemote() {
        assertTrue(DocumentSourceClassifier.isRemoteUri("https://example.test/a.pdf"));
        assertTrue(DocumentSourceClassifier.isRemoteUri("s3+v2://bucket/key"));
        assertFalse(DocumentSourceClassifier.isRemoteUri("C:/docs/a.pdf"));
        assertFalse(DocumentSourceClassifier.isRemoteUri("c:\\docs"));
        assertFalse(DocumentSourceClassifier.isRemoteUri("x://one-letter-scheme"));
        assertFalse(DocumentSourceClassifier.isRemoteUri("/var/docs/a.pdf"));
        assertFalse(DocumentSourceClassifier.isRemoteUri(null));
    }
}

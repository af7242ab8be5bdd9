/*
 * Looks up an X.509 certificate in the platform certificate directory reported by the OS manager.
 * fetchCertificateFromDisk parses each file there and returns the first whose subject contains the
 * given name and whose SHA-1 fingerprint equals the given hex string, using the two helpers for
 * hashing and hex conversion.
 */
package coldfusion.license.ngl.security;

import coldfusion.license.ngl.os.OSManager;
import coldfusion.license.ngl.os.OSManagerFactory;
import coldfusion.license.ngl.util.NGLLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum CertificateStorage {
    INSTANCE;

    public OSManager osManager;

    /**
     * Runs once, when the enum constant is initialized, so the OS manager is fixed from then on.
     */
    CertificateStorage() {
        osManager = OSManagerFactory.INSTANCE.getOSManager();
    }

    public X509Certificate getFromUserCertStore(String subjectName, String serialNumber, String sha1Fingerprint){
        return null;
    }

    public X509Certificate fetchCertificateFromDisk(String subjectName, String serialNumber, String sha1Fingerprint) {
        X509Certificate result = null;
        // A null or blank fingerprint returns null without touching the disk.
        if (sha1Fingerprint == null || sha1Fingerprint.trim().length() == 0) return result;
        Stream<Path> fileStream = null;
        String certDirPath = osManager.getAdobeCommonFilesCertificatesDirectory();
        try {
            CertificateFactory fac = CertificateFactory.getInstance("X509");
            fileStream = Files.list(Paths.get(certDirPath));
            // Only entries directly in the directory are read, and subdirectories are skipped; the
            // set has no order, so if several files match, which one is returned is not fixed.
            Set<String> files = fileStream.filter(file -> !Files.isDirectory(file))
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .collect(Collectors.toSet());
            Iterator<String> iterator = files.iterator();
            X509Certificate finalCert = null;
            while (iterator.hasNext()) {
                String fileName = iterator.next();
                String certificateFile = certDirPath + File.separator + fileName;
                FileInputStream is = new FileInputStream (certificateFile);
                try {
                    // A file that does not parse as a certificate is skipped; the finally block
                    // closes its stream on every path, including a match.
                    final X509Certificate cert = (X509Certificate) fac.generateCertificate(is);
                    String certSubjectName = cert.getSubjectDN().toString();
                    byte[] certHashBytes = calculateHash(cert);
                    // The subject test is a substring match on the DN text, while the fingerprint
                    // must match byte for byte after hex decoding.
                    if (certSubjectName.contains(subjectName) && MessageDigest.isEqual(certHashBytes, hexStringToByteArray(sha1Fingerprint))) {
                        return cert;
                    }
                } catch (CertificateException e) {
                    continue;
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            // A missing or unreadable directory or file ends the search with null.
            NGLLogUtil.logInfo("Reading certificate failed", false);
            return null;
        }
        catch (CertificateException e) {
            NGLLogUtil.logInfo("Certificate format is incorrect, could not be read", false);
            return null;
        }
        return null;
    }

    private static byte[] hexStringToByteArray(String hexString) {
        // Assumes an even number of hex digits, two per byte, in either case; "0aFF" gives {0x0A,
        // (byte) 0xFF}.
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    private static byte[] calculateHash(X509Certificate cert) {
        // SHA-1 over the DER encoding; failures become unchecked exceptions, which the caller's
        // catch blocks do not intercept.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return digest.digest(cert.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-1 algorithm not available", e);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}

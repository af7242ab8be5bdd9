package coldfusion.license.ngl.security;

/** Digests of a trusted certificate's fingerprint. */
public enum NGLFingerprintAlgo {
    SHA256, SHA384, SHA512, INVALID_ALGO
}

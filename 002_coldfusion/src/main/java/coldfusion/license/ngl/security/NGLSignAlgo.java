package coldfusion.license.ngl.security;

/** Signature algorithms of a signed profile; the name is the JCA algorithm name. */
public enum NGLSignAlgo {
    SHA256withRSA, SHA384withRSA, SHA512withRSA, INVALID_ALGO
}

package coldfusion.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class SecurityUtils {

    /**
     * The upper-case hex digest of text (UTF-8) under algorithm, with salt appended to the text when
     * given; iterations, when given, repeats the digest over the previous one.
     */
    public static String hash(String text, String algorithm, String salt, Integer iterations) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest((salt == null ? text : text + salt).getBytes(StandardCharsets.UTF_8));
            for (int i = 1; iterations != null && i < iterations; i++) {
                digest = md.digest(digest);
            }
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}

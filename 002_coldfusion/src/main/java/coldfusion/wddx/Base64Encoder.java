package coldfusion.wddx;

import java.util.Base64;

public final class Base64Encoder {

    private Base64Encoder() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** URL-safe base64 without padding, as WebAuthn writes it. */
    public static String encodeUrl(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** Decodes URL-safe base64, with or without padding. */
    public static byte[] decodeUrl(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    /** The value with the "=" padding a length that is not a multiple of four lacks; null stays null. */
    public static String fixPadding(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() % 4 != 0) {
            padded.append('=');
        }
        return padded.toString();
    }
}

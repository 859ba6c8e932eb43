/*
 * Hashes the UTF-8 bytes of the text and writes each of the 16 digest bytes as two hex digits.
 */
package control;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text, as 32 lowercase hex digits.
 */
public class EncriptCode {

    public static String MD5(String texto) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xff maps a signed byte to 0..255, so -1 becomes 255 and is written
                // as ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only wraps a checked exception that is
            // not expected.
            throw new IllegalStateException(e);
        }
    }
}

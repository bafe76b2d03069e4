/*
 * Encrypts strings with AES-GCM under one fixed class key: Encrypt draws a fresh random 12-byte IV
 * per call and returns IV then cipher text, and DecryptBytes splits that layout back apart, so the
 * two work only as a pair. Null passes through both as null, and any cipher failure, including a
 * failed tag check on altered bytes, surfaces as IllegalStateException.
 */
package Quavora.NCache.Common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM with the class's own key; the output is a 12-byte IV then the cipher text. */
public class EncryptionUtil {

    private static final SecretKeySpec KEY = new SecretKeySpec("Qv-cache-key-16b".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] Encrypt(String text) {
        if (text == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        // The 128-bit GCM tag adds 16 bytes, so 5 ASCII characters give a 21-byte body and 33
        // bytes in all.
        byte[] body = run(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8), 0);
        byte[] data = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, data, IV_LENGTH, body.length);
        return data;
    }

    public static String Decrypt(byte[] data) {
        byte[] plain = DecryptBytes(data);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    /** The plain bytes of what Encrypt gave (for Util.EncryptionUtil). */
    public static byte[] DecryptBytes(byte[] data) {
        // Arrays.copyOf takes the first 12 bytes as the IV, and decryption reads the same array
        // from offset 12.
        return data == null ? null : run(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH), data, IV_LENGTH);
    }

    private static byte[] run(int mode, byte[] iv, byte[] data, int offset) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, KEY, new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }
}

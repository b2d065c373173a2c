/*
 * Two text transforms built on SHA-256: sign yields a hex digest, and encrypt yields AES
 * ciphertext keyed by the digest of a passphrase. The tests decrypt encrypt's output using the
 * device info as the passphrase, reading the IV and ciphertext back in the layout described on
 * encrypt.
 */
package kingid.sdk.internal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    private CryptoUtils() {
    }

    /** The SHA-256 of the text, in hex. */
    public static String sign(String text) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(text)) {
            // %02x prints each byte as two lowercase digits, with negative bytes as their unsigned
            // value, so the 32-byte digest always gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** AES-CBC with the SHA-256 of the key text; Base64 of the random IV followed by the cipher text. */
    public static String encrypt(String key, String text) throws GeneralSecurityException {
        // A fresh random IV on every call makes the same text encrypt differently each time, so a
        // reader must take the first 16 decoded bytes as the IV.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 32-byte digest selects AES-256. For example, "abc" pads to one 16-byte block, so 16
        // IV bytes plus 16 make 32 bytes, or 44 Base64 characters.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(key), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}

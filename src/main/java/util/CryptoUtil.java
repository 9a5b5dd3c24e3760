package util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    /**
     * AES/CBC/PKCS5Padding with the key's UTF-8 bytes as key and their first 16 bytes as IV,
     * returned as Base64 without line breaks. A null key throws.
     */
    public static String encrypt(String key, String text) throws Exception {
        // The key's byte length picks AES-128, -192 or -256, so it must be 16, 24 or 32 bytes or
        // init throws.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(Arrays.copyOf(keyBytes, 16)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}

/*
 * Turns Base64 DES cipher text back into UTF-8 text, using the string given to setKey, and splits
 * the SDK key meta-data into its fields. Every failure ends as empty text rather than an
 * exception.
 */
package com.brisato.lib.vr.verify;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/ECB/PKCS5Padding decrypter for Base64 text. The key is the first 8 UTF-8 bytes of the key
 * string, padded with zeros.
 */
public class BrisatoDESUtil {
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    /** Plain text of the Base64 cipher text, "" when it cannot be decrypted. */
    public String decryptStr(String base64) {
        try {
            // A null key also lands in the catch, because key.getBytes throws before any
            // decryption.
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
            return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decrypts the SDK key meta-data into its comma-separated fields: [0] company, [1] encrypted
     * user data. A failed decryption gives two empty fields. comp does not enter the decryption.
     */
    public String[] decryptStrII(String meta, String comp) {
        String plain = decryptStr(meta);
        // String.split drops trailing empty fields, so "a,b" gives two elements but "a" and "a,"
        // give only one; index 1 exists only when a non-empty second field follows the comma.
        return plain.isEmpty() ? new String[]{"", ""} : plain.split(",");
    }
}

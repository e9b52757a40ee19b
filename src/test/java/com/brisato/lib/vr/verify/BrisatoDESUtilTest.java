/*
 * Checks that BrisatoDESUtil decrypts Base64 DES text made with the JDK's own cipher, and that
 * each kind of failure gives empty strings rather than null.
 */
package com.brisato.lib.vr.verify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BrisatoDESUtilTest {
    /** Text that does not decrypt under the key gives "" (two empty fields for decryptStrII), never null. */
    @Test
    public void whatDoesNotDecryptGivesEmptyText() throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DES takes an 8-byte key, and this text is made under the first eight bytes of the key
        // set below, so the successful decrypt shows setKey keeps only those bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("com.exam".getBytes("UTF-8"), "DES"));
        String hello = Base64.encodeToString(cipher.doFinal("hello".getBytes("UTF-8")), Base64.DEFAULT);
        BrisatoDESUtil des = new BrisatoDESUtil();
        des.setKey("com.example.app");
        assertEquals("hello", des.decryptStr(hello));

        assertEquals("", des.decryptStr("not base64!"));
        assertArrayEquals(new String[]{"", ""}, des.decryptStrII("aGVsbG8=", null));
        // This key's first eight bytes differ, so the same text no longer decrypts and gives an
        // empty string.
        des.setKey("com.other");
        assertEquals("", des.decryptStr(hello));
    }
}

/*
 * Checks Md5Util.getMd5String against an MD5 computed here, by replacing the signatures that
 * Robolectric's package manager reports for the test app.
 */
package com.aldero.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Md5UtilTest {
    /**
     * Feeds the parts into one digest in order, so the result equals the MD5 of their
     * concatenation; BigInteger with signum 1 keeps the value positive, and %032x pads it with
     * leading zeros to 32 lowercase hex digits.
     */
    private static String md5(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] part : parts) {
            md.update(part);
        }
        return String.format("%032x", new BigInteger(1, md.digest()));
    }

    /** The key is the MD5 of package name and signature; two signatures share 1024 bytes. */
    @Test
    public void signatureKeyOfTheSignedPackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        byte[] name = context.getPackageName().getBytes(StandardCharsets.UTF_8);
        byte[] a = new byte[700];
        byte[] b = new byte[600];
        Arrays.fill(a, (byte) 0x3a);
        // Different fill bytes make the expected digest depend on which signature's bytes come
        // first.
        Arrays.fill(b, (byte) 0xc5);

        info.signatures = new Signature[]{new Signature(a)};
        // With a single 700-byte signature, every one of its bytes follows the package name.
        assertEquals(md5(name, a), Md5Util.getMd5String(context));
        info.signatures = new Signature[]{new Signature(a), new Signature(b)};
        // Each of the two signatures is cut to its first 512 bytes, so 700 and 600 become 512 +
        // 512.
        assertEquals(md5(name, Arrays.copyOf(a, 512), Arrays.copyOf(b, 512)), Md5Util.getMd5String(context));
        info.signatures = null;
        // No signatures gives an empty string rather than a digest.
        assertEquals("", Md5Util.getMd5String(context));
    }
}

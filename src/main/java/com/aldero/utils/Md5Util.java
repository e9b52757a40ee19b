/*
 * Produces lowercase hex MD5 digests. One method hashes a byte array; the other builds a
 * fingerprint of the running app from its package name and signing certificates and passes it to
 * the first. Both rely on one MessageDigest created in the static initializer and reused by every
 * call, so a digest exists only if that initializer succeeds.
 */
package com.aldero.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * Hex digit for each 4-bit value 0 to 15.
     */
    private static final char hexDigits[] = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    protected static MessageDigest messagedigest = null;
    /**
     * Caps the package-name bytes, and separately the combined signature bytes, at 1024 each.
     */
    private static final int BYTE_LENGTH = 1024;

    static {
        try {
            messagedigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsaex) {
            System.err
                    .println(Md5Util.class.getName()
                            + "Init faild, MessageDigest don't support Md5Util.\n"
                            + nsaex.getMessage());
            nsaex.printStackTrace();
        }
    }

    /**
     * Returns the hex MD5 of the UTF-8 package name bytes (at most 1024) followed by the signature
     * bytes. Returns "" if the package is not found or has no signatures.
     */
    public static String getMd5String( Context context) {
        // Returned as is when there are no signatures or a lookup or encoding step fails.
        String md5String = "";

        byte[] fullByte = new byte[BYTE_LENGTH * 2];
        byte[] packageSignature = new byte[BYTE_LENGTH];
        byte[] packageName = new byte[BYTE_LENGTH];

        try
        {

            // 获取packageName信息
            byte[] pckByte = context.getPackageName().getBytes("UTF-8");

            int pckLen;
            if(pckByte.length >= BYTE_LENGTH)
            {
                pckLen = BYTE_LENGTH;
            }
            else
            {
                pckLen = pckByte.length;
            }

            System.arraycopy(pckByte, 0, packageName, 0, pckLen);

            // 获取所有签名信息
            Signature[] signatures  = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return md5String;
            }
            int signatureLength = 0;
            // 如果有多个签名信息，获取多个签名信息的bytes
            int signatureCount = signatures.length;
            // Splits the 1024-byte signature buffer evenly among signatures: with 3 signatures
            // each keeps at most 341 bytes, 1023 in all, so the copies below never run past
            // packageSignature.
            int byteDiv = BYTE_LENGTH / signatureCount;

            for (int i = 0; i < signatureCount; i++)
            {
                byte[] bytesTmp = signatures[i].toByteArray();

                int sigLength;
                if (bytesTmp.length >= byteDiv)
                {
                    sigLength = byteDiv;
                } else
                {
                    sigLength = bytesTmp.length;
                }
                System.arraycopy(bytesTmp, 0, packageSignature, signatureLength,
                        sigLength);
                // Running write offset, so signatures are stored back to back in array order.
                signatureLength += sigLength;
            }

            // Joins the name bytes and the signature bytes, then trims to the filled length: a
            // 20-byte name and one 800-byte signature hash 820 bytes, while a single 1500-byte
            // signature is cut to 1024.
            System.arraycopy(packageName, 0, fullByte, 0, pckLen);
            System.arraycopy(packageSignature, 0, fullByte, pckLen, signatureLength);
            byte[] realByte = new byte[signatureLength + pckLen];
            System.arraycopy(fullByte, 0, realByte, 0, signatureLength + pckLen);

            // 获取md5值
            md5String = getMd5String(realByte);

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }


        return md5String;
    }


    /**
     * Resets first to drop any partial input left in the shared digest; the 16-byte MD5 becomes 32
     * lowercase hex characters.
     */
    @SuppressWarnings("all")
    public static String getMd5String( byte[] input)
    {
        messagedigest.reset();
        messagedigest.update(input);
        byte[] bytes = messagedigest.digest();
        int len = bytes.length;
        StringBuffer md5Str = new StringBuffer(len * 2);

        // 把密文转换成十六进制的字符串形式
        for (int j = 0; j < len; j++) {
            // Bytes are signed, so 0xFF arrives as -1; masking before the shift keeps both indexes
            // in 0 to 15, giving "ff" for that byte.
            int byte0 = bytes[j];
            md5Str.append(hexDigits[(byte0 & 0xf0) >> 4]);
            md5Str.append(hexDigits[byte0 & 0xf]);
        }
        return md5Str.toString();
    }

}

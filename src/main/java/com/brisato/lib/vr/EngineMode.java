/*
 * Holds process-wide static switches that pick how the SDK renders and tracks, plus static checks
 * run against the host app. The flags are plain public statics with no locking, so they must be
 * set before the code that reads them runs. The category check asks the package manager which
 * activities of the package declare the NVR category. The signing check takes the first
 * certificate, pulls the modulus text out of its public key and hashes it with md5. encodeDeviceId
 * hashes the same way, so both give 32-character lowercase hex or null.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * How the SDK runs in this process: render path, host, tracker, and the manifest and signing
 * checks the services make.
 */
public class EngineMode {
    /** Cardboard render path instead of the GL service; the app sets it before building a view. */
    public static boolean useCardboardSDK = false;
    /** An engine (Unity, Unreal) hosts the SDK; the activity builds no service. */
    public static boolean engineHosted = false;
    public static boolean useVREngine = true;
    /** On the vendor's VR OS (set with the SDK's start). */
    public static boolean isBrisatoOs = false;
    public static boolean texturePointDisabled = false;
    public static boolean brisatoMobileHost = false;
    /** Head tracker of the Cardboard path. */
    public static TRACKER trackerType = TRACKER.NVR;

    private static Activity activity;

    public static void initActivity(Activity act) {
        activity = act;
    }

    /** The activity declares the category com.brisato.intent.category.NVR. */
    public static boolean checkCategory(Activity act) {
        // Passing an Activity means only that exact activity class can match.
        return isNvrCategoryDeclared(act);
    }

    /**
     * Same test as checkCategory.
     */
    public static boolean hasNvrCategory(Activity act) {
        return isNvrCategoryDeclared(act);
    }

    /**
     * For an activity, that activity declares the NVR category; for another context, some
     * activity of its package does.
     */
    public static boolean isNvrCategoryDeclared(Context context) {
        if (context == null) {
            return false;
        }
        // The intent carries only the category and the package, so the query returns every
        // activity in this package that declares the category; flag 0 adds no extra match options.
        Intent intent = new Intent();
        intent.addCategory(BrisatoVRService.INTENT_CATEGORY_VR);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        // Guards a null list so the loop below never dereferences it.
        if (list == null) {
            return false;
        }
        for (ResolveInfo info : list) {
            // A non-activity context accepts the first hit. An activity needs its runtime class
            // name to equal the manifest name: if MainActivity declares the category, a
            // MainActivity instance matches, but any other activity of the same app does not.
            if (!(context instanceof Activity) || context.getClass().getName().equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVRStateEnabled(Context context) {
        return true;
    }

    /** Encoded device id that the APK binding compares with the shipped content. */
    public static String encodeDeviceId(String deviceId) {
        // Null passes through as null; any other id, even an empty one, becomes a 32-character hex
        // digest.
        return deviceId == null ? null : md5(deviceId);
    }

    /** The environment check sent to the native layer: false for a debuggable build. */
    public static boolean checkEnv(Context context) {
        // A null context gives false. A build with FLAG_DEBUGGABLE set makes the masked value
        // nonzero, so the check fails.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Reads the modulus from the public key's text form. It takes what follows "modulus", drops
     * the first character, cuts at "public", and strips the two-character sequence \n and commas.
     * Without "modulus" the whole key text is returned. A null input or an unparsable certificate
     * gives null.
     */
    private static String getCertModulus(byte[] certBytes) {
        String modulus = null;
        if (certBytes == null) return null;
        ByteArrayInputStream bIn = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            bIn = new ByteArrayInputStream(certBytes);

            X509Certificate cert = (X509Certificate) cf.generateCertificate(bIn);
            // The public key's toString text depends on the security provider, and all parsing
            // below relies on that text containing the word modulus.
            modulus = cert.getPublicKey().toString();
            String[] s = modulus.split("modulus");
            if(s.length>1){
                // The first trim removes spaces left after the dropped character; the last trim
                // clears whitespace that stood before the word public.
                modulus =  s[1].replace("\\n", "").substring(1).trim().split("public")[0].replace("\\n",
                        "").replace(",","").trim();
            }
        } catch (CertificateException e) {
            // A parse failure leaves modulus null, so the method returns null.
            e.printStackTrace();
            NVRLog.e(e.toString());
        }finally {
            // bIn is still null when getInstance threw, hence the check before closing.
            if(bIn!=null){
                try {
                    bIn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return modulus;
    }
    /**
     * Only the first signing certificate is used. Returns null for a null context, any lookup
     * failure, or an unreadable certificate.
     */
    public static String getChecker(Context context) {
        if(context==null)return null;
        String pkgName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName
                    , PackageManager.GET_SIGNATURES);
            // A null or empty signatures array throws here; the catch below turns that into null.
            Signature sign = info.signatures[0];
            String modulus = getCertModulus(sign.toByteArray());
            // md5 returns null for a null modulus, so an unreadable certificate yields null rather
            // than a hash.
            return md5(modulus);
        } catch (Exception e) {
            NVRLog.e(e.toString());
            return null;
        }
    }
    /**
     * Hex MD5 of the default-charset bytes of val. Each byte becomes two lowercase digits, so 0x0a
     * gives "0a" and results are 32 characters. Null in gives null; "-1" if MD5 is unavailable.
     */
    private static String md5(String val){
        if(val==null)return null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(val.getBytes());
            byte bytes[] = md.digest();
            // convert the byte to hex format
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xff widens the signed byte to 0..255, so -1 becomes ff and not
                // ffffffff.
                String hexVal = Integer.toHexString(0xff & bytes[i]);
                // Pads single digits, so a byte of 5 yields 05 and every digest keeps 32
                // characters.
                while (hexVal.length() < 2) {
                    hexVal = "0" + hexVal;
                }
                sb.append(hexVal);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            NVRLog.e(e.toString());
            e.printStackTrace();
        }
        // Reached only after NoSuchAlgorithmException.
        return "-1";
    }
}

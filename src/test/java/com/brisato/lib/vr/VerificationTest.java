/*
 * Exercises the SDK's licence checks: plugin declarations read from the manifest meta-data,
 * verdicts delivered by the native side, the SDK key read from meta-data and assets, the key store
 * built from the app's signing certificate, and MainActivity's launch token check. Verdicts reach
 * the tests through an NVRVerifyListener registered on the BrisatoPluginManager singleton. Because
 * that manager and NativeCore outlive each test, setUp clears SDK state and tearDown unregisters
 * the listener and resets NativeCore. Most verdicts are delivered on the main looper, so tests
 * idle it before asserting.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Looper;
import android.util.Base64;

import com.brisato.lib.vr.listener.NVRVerifyListener;
import com.brisato.lib.vr.verify.BrisatoKeyStore;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.NativeCore;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
    /** Self-signed debug certificate (CN=Android Debug, O=Android, C=US, valid to 2056) of a test build. */
    private static final String TEST_CERT = "MIICDzCCAXigAwIBAgIJANxTdMgMGXbSMA0GCSqGSIb3DQEBCwUAMDcxCzAJBgNVBAYTAlVTMRAwDgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVnMCAXDTI2MTIxNDIyNDI0NVoYDzIwNTYxMjA2MjI0MjQ1WjA3MQswCQYDVQQGEwJVUzEQMA4GA1UEChMHQW5kcm9pZDEWMBQGA1UEAxMNQW5kcm9pZCBEZWJ1ZzCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEArJUmQMPv8iGOys6FsYv+M0a5PTuQC1UiSyEfLUpH4HfbRwElnUBeynxdbfjv/pJGV1EBmcriz6UbDUBGe2kVKaTvp5mbDvYU6f9iNjSQGOuB6AnYVS4leNUt/fTXu7PW04YD1hc7bMRSgXVLMuvLR682N0K6+idM+sZA4erPS2UCAwEAAaMhMB8wHQYDVR0OBBYEFNXpxtOvqUZOv+ZmwRlD8rRMpFMeMA0GCSqGSIb3DQEBCwUAA4GBAFByQzjjlBQUTILcUWtVpxYElDgI6pLFeV0C9VGxRhlOGwlJgYJF6h/48X8SqzIflmMhbiMfPbmUQUCk6mbTiwTZquS1ZrJYPp0tuX5VZWt2nZ2mNAPxeDO7Nd2rCRs5b3eV+2+P6B7AsbQPkyfpX8azP+ZB33eRqZqp3JMqoteB";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BrisatoPluginManager plugins = BrisatoPluginManager.getInstance();
    private final List<Integer> verdicts = new ArrayList<>();
    /**
     * Records every verdict in arrival order, 0 for success and the reason code for a failure, so
     * one list shows both kinds.
     */
    private final NVRVerifyListener listener = new NVRVerifyListener() {
        @Override public void onVerifyFailed(int reason) { verdicts.add(reason); }
        @Override public void onVerifySuccess() { verdicts.add(0); }
    };

    @Before
    public void setUp() {
        // Clears SDK state left by an earlier test before any service is created here.
        BrisatoVR.clearBeforeInit();
    }

    @After
    public void tearDown() {
        // The plugin manager is a singleton, so a listener left registered would keep recording
        // into the list of a finished test.
        plugins.unregisterVerifyListener(listener);
        NativeCore.reset();
    }

    /**
     * Writes into the meta-data of the app's own package info. It must run before the service is
     * created so that the service sees keys such as BRISATO_PLUGIN_IDS and BRISATO_SDK_KEY.
     */
    private void meta(String key, String value) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /**
     * Installs the vendor manager and creates MainActivity only up to onCreate, then casts the
     * service it holds to BrisatoVRServiceGL.
     */
    private BrisatoVRServiceGL startOnVendorOS() {
        VendorVRManager.install(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        return (BrisatoVRServiceGL) activity.getBrisatoVRService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** plugins are declared in the meta-data; the native verdict makes them supported or not. */
    @Test
    public void declaredPluginsFollowTheNativeVerdict() {
        // The space after the comma is dropped on reading, as the expected "5,6" below shows.
        meta("BRISATO_PLUGIN_IDS", "5, 6");
        BrisatoVRServiceGL service = startOnVendorOS();
        plugins.registerVerifyListener(listener);
        assertEquals("5,6", service.getDeclarePluginIds());
        assertEquals(1, service.getNVROSParameterInt("declare_marker"));
        assertFalse(BrisatoVR.isPlugin6DOFDeclared());
        // -1 is the verify status before any native verdict has arrived.
        assertEquals(-1, service.getVerifyStatus());
        assertFalse(BrisatoVR.isPluginRecordSupported());

        // Status 1 turns record support on and reports success, recorded as 0, yet the ValsaTra
        // plugin id is still not supported. Status 2 turns record support off again and reports
        // failure 5, so the list ends as 0, 5.
        service.notifySDKKeyVerifyStatusFromNative(1);
        idle();
        assertTrue(BrisatoVR.isPluginRecordSupported());
        assertFalse(BrisatoVR.isPluginSupported(plugins.getValsaTraPluginId()));
        service.notifySDKKeyVerifyStatusFromNative(2);
        idle();
        assertFalse(BrisatoVR.isPluginRecordSupported());
        assertEquals(List.of(0, 5), verdicts);
    }

    /** key content that does not verify fails the SDK key check with reason 8 (old cores read no key). */
    @Test
    public void sdkKeyThatDoesNotVerifyFailsWithReason8() throws Exception {
        NativeCore.coreVersion = 356;
        meta("BRISATO_SDK_KEY", "not a key");
        File apk = File.createTempFile("host", ".apk");
        apk.deleteOnExit();
        // Builds a temporary APK holding the key text at assets/BrisatoSDKKey.txt, so the asset
        // path can be tested without a packaged build.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/BrisatoSDKKey.txt"));
            zip.write("not a key either".getBytes());
        }
        // A new AssetManager, made reflectively and pointed only at that temporary APK.
        AssetManager assets = AssetManager.class.newInstance();
        assets.addAssetPath(apk.getPath());
        plugins.registerVerifyListener(listener);

        // The wrapper hands the SDK that AssetManager and leaves everything else to the real
        // application; the service comes straight from BrisatoVR rather than through an activity.
        BrisatoVRServiceGL service = (BrisatoVRServiceGL) BrisatoVR.getBrisatoVRService(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        idle();
        assertEquals(List.of(8), verdicts);
        // After the failure the key status is 0, the manager reports no pro key store, and the
        // stored key content is empty, so neither the meta-data value nor the asset text is kept.
        assertEquals(0, service.getSDKKeyVerifyStatus());
        assertFalse(plugins.isProKeyStore());
        assertEquals("", service.getSDKKeyContent());
    }

    /** The key store of a test-signed app is read but is not pro; past its expiry every verdict becomes 7. */
    @Test
    public void testSignedKeyStoreIsNotProAndExpires() throws Exception {
        // Replaces the package's signatures with the test certificate before the service is
        // created, so the key store the service builds comes from it; the expected "US" relies on
        // this.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(Base64.decode(TEST_CERT, Base64.DEFAULT))};
        BrisatoVRServiceGL service = startOnVendorOS();
        plugins.registerVerifyListener(listener);
        BrisatoKeyStore keyStore = service.getBrisatoKeyStore();
        assertEquals("US", keyStore.getCountryCode());
        assertFalse(keyStore.isProKeyStore());
        // After refreshKeyStoreStatus the manager agrees with the key store that it is not pro.
        plugins.refreshKeyStoreStatus(service);
        assertFalse(plugins.isProKeyStore());
        // Sign data is the MD5 of the modules info string as 32 lowercase hex digits; signum 1
        // keeps the digest unsigned and %032x restores leading zeros.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(keyStore.getModulesInfo().getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, md5)), service.getSignData());

        service.notifyVerifyResult(0, "");
        idle();
        // Moves the shadow clock to exactly one millisecond past the key store's invalid time,
        // measured from the shadow current time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(keyStore.getInValidTime() - ShadowSystem.currentTimeMillis() + 1));
        // getBrisatoKeyStore is called again after the jump and before the next verdict; from then
        // on a success result 0 reaches the listener as failure 7.
        service.getBrisatoKeyStore();
        service.notifyVerifyResult(0, "");
        idle();
        assertEquals(List.of(0, 7), verdicts);
    }

    /** A listener that leaves during a dispatch, as a stopping service does, leaves the others in. */
    @Test
    public void listenerLeavingDuringDispatch() {
        BrisatoVRServiceGL service = startOnVendorOS();
        List<Integer> left = new ArrayList<>();
        // This listener unregisters itself inside its own failure callback, while the manager is
        // still delivering that verdict to its listeners.
        plugins.registerVerifyListener(new NVRVerifyListener() {
            @Override public void onVerifyFailed(int reason) {
                left.add(reason);
                plugins.unregisterVerifyListener(this);
            }
            @Override public void onVerifySuccess() { left.add(0); }
        });
        plugins.registerVerifyListener(listener);
        // A null listener is registered as well; neither dispatch below may fail because of it.
        plugins.registerVerifyListener(null);
        service.notifyVerifyResult(4, "");
        idle();
        service.notifyVerifyResult(0, "");
        idle();
        // The leaving listener saw only failure 4, while the recording listener saw both verdicts,
        // so a removal in the middle of a dispatch skips no other listener.
        assertEquals(List.of(4), left);
        assertEquals(List.of(4, 0), verdicts);
    }

    /** on a phone a launch without system signature or token is refused; the vendor OS skips the check. */
    @Test
    public void appTokenCheckRefusesAPhoneLaunchAndIsSkippedOnTheVendorOS() {
        Intent launch = new Intent(app, MainActivity.class);
        // Each refusal is a RuntimeException from onCreate whose message names the failed step.
        // putExtra returns the same intent, so each call adds one extra and gets one step further:
        // no system signature, then no initiator package, then a failing token check.
        assertRefused(launch, "not use System Signature");
        assertRefused(launch.putExtra("brisato_sign_verify", false), "initiatorPkgName is null");
        assertRefused(launch.putExtra("brisato_vr_pkg", "com.example.launcher"), "VerifyTokenData failed , please");
        // With the vendor manager installed, the same fully extended intent creates the activity
        // without throwing.
        VendorVRManager.install(app);
        Robolectric.buildActivity(MainActivity.class, launch).create();
    }

    /**
     * Passes only if creating the activity throws a RuntimeException whose message contains
     * reason. fail() throws an AssertionError, which the catch below does not take, so a launch
     * that succeeds fails the test.
     */
    private static void assertRefused(Intent launch, String reason) {
        try {
            Robolectric.buildActivity(MainActivity.class, launch).create();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }
}

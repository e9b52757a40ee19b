/*
 * Gathers the SDK's process-wide helpers as static methods over a few static fields. initSdk must
 * run first: it stores the application context and asset manager that savaDataForKey,
 * getSystemParameters and getAssetManager depend on, and it installs the crash handler. The VR
 * service and the head sensor are created lazily by synchronized getters and kept until a destroy
 * call or clearBeforeInit drops them. The plugin checks read their verification results from that
 * service. The remaining methods read manifest meta-data, system properties, config files, network
 * interfaces and camera images without touching that state.
 */
package com.brisato.lib.vr;

import android.Manifest;
import android.app.Activity;
import android.app.INibiruVRManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.brisato.lib.vr.sensor.AlderoSensor;
import com.brisato.lib.vr.sensor.AndroidExtSensor;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.service.BrisatoService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Static entry of the SDK: logging, the one VR service and head sensor of the process, manifest
 * and system readers, device information and image conversion.
 */
public final class BrisatoVR {

    /** Build id, printed with the platform information. */
    public static final String JID = "3.3.0.6";

    public static boolean DEBUG_CAMERA_PREVIEW = false;
    public static boolean DEBUG_CAMERA_PREVIEW_VIEWPORT_ADAPTIVED = false;

    /** Source of the head data. */
    public enum SensorType {
        ANDROID, ALDERO
    }

    /**
     * A relative path, so java.io.File resolves it against the process working directory;
     * isSDKConfigExists and getSDKConfig both read it.
     */
    static final String SDK_CONFIG_PATH = "system/etc/BrisatoSDKConfig.txt";
    static final String SDK_KEY_ASSET = "BrisatoSDKKey.txt";
    static final String ENCRYPTION_ASSET = "apkpass.txt";
    private static final String DATA_PREFS = "brisato_sdk_data";
    private static final String DATA_PROVIDER_PACKAGE = "com.aldero.dataprovider";

    /**
     * Set by initSdk and null until then, which makes savaDataForKey a no-op and
     * getSystemParameters return null.
     */
    private static Context appContext;
    private static AssetManager assetManager;
    /**
     * One service per process, either GL or Cardboard. The two getters decide whether to reuse it
     * or replace it.
     */
    private static BrisatoVRService vrService;
    /**
     * Chosen once by getBrisatoSensor and kept until destroyNVRSensor.
     */
    private static NVRSensor nvrSensor;
    private static int vrThreadId = -1;
    private static boolean vrModeEnabled;
    private static boolean vrSettingEnabled;

    private BrisatoVR() {
    }

    /* ---------------- logging ---------------- */

    public static void logDebug(String msg) {
        NVRLog.d(msg);
    }

    public static void logError(String msg) {
        NVRLog.e(msg);
    }

    public static void logVerbose(String msg) {
        NVRLog.v(msg);
    }

    /** Core library version read from the native layer, -1 until it is known. */
    public static int getSdkVersion() {
        return BrisatoVRApi.NVR_SDK_VERSION;
    }

    /* ---------------- process state ---------------- */

    public static void initSdk(Context context) {
        // A null context leaves every earlier value in place.
        if (context == null) {
            return;
        }
        // Falls back to the given context when it has no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        assetManager = context.getAssets();
        EngineMode.isBrisatoOs = BrisatoService.isBrisatoOS(context);
        // Replaces the default handler on every call, so each initSdk installs a fresh
        // CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(appContext));
    }

    /** Forgets the service and sensor a previous activity of this process left behind. */
    public static void clearBeforeInit() {
        vrService = null;
        // The sensor is destroyed, not just dropped, unlike the service reference above it.
        destroyNVRSensor();
        BrisatoService.clearBrisatoService();
    }

    /**
     * Reuses whatever service exists, even a Cardboard one. Only when there is none does it run
     * initSdk and build a GL service from the context and 0.
     */
    public static synchronized BrisatoVRService getBrisatoVRService(Context context) {
        if (vrService == null) {
            initSdk(context);
            vrService = new BrisatoVRServiceGL(context, 0);
        }
        return vrService;
    }

    /**
     * Replaces any service that is not already Cardboard, including a GL one. An existing
     * Cardboard service is returned as is, and the view argument is then ignored.
     */
    public static synchronized BrisatoVRService getBrisatoVRServiceForCardboard(Context context, BrisatoVRView view) {
        if (!(vrService instanceof BrisatoVRServiceCardboard)) {
            initSdk(context);
            vrService = new BrisatoVRServiceCardboard(context, view);
        }
        return vrService;
    }

    /** The service in use, GL or Cardboard, or null; never creates one. */
    public static BrisatoVRService getUsingBrisatoVRServiceGL() {
        return vrService;
    }

    public static boolean isVRSericeInited() {
        return vrService != null;
    }

    /**
     * Only drops the reference; nothing here tells the service itself to release anything.
     */
    public static synchronized void destroyBrisatoVRService() {
        vrService = null;
    }

    public static void setVrMode(Activity activity, boolean enabled) {
        vrModeEnabled = enabled;
        logDebug("setVrMode." + enabled);
    }

    public static void enableVrSetting(Activity activity) {
        vrSettingEnabled = true;
        logDebug("enableVrSetting");
    }

    public static void setVrThread(int tid) {
        vrThreadId = tid;
    }

    public static boolean isMainThread() {
        // myLooper is null on a thread without a looper, so such a thread counts as not main.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /* ---------------- head sensor ---------------- */

    public static synchronized NVRSensor getBrisatoSensor(Context context) {
        if (nvrSensor == null) {
            if (isPackageInstalled(context, DATA_PROVIDER_PACKAGE)) {
                nvrSensor = new AlderoSensor(SensorType.ALDERO);
            } else {
                nvrSensor = new AndroidExtSensor(context, SensorType.ANDROID);
            }
        }
        return nvrSensor;
    }

    public static boolean isNVRSensorInited() {
        return nvrSensor != null;
    }

    public static synchronized void destroyNVRSensor() {
        if (nvrSensor != null) {
            nvrSensor.destroy();
            nvrSensor = null;
        }
    }

    private static boolean isPackageInstalled(Context context, String pkg) {
        try {
            // getPackageInfo throws for a missing package; that and any other failure both count
            // as not installed.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /* ---------------- licence ---------------- */

    /** 0 is the free version, anything else the paid one whose plugins are verified. */
    public static int getSDKPayMode() {
        // Always 1 here, so callers take the paid, verified path.
        return 1;
    }

    public static boolean isPluginDeclared(int pluginId) {
        return BrisatoPluginManager.getInstance().isDeclaredPluginId(pluginId);
    }

    /** Declared, and verified by the native layer with this id among the reported ones. */
    public static boolean isPluginSupported(int pluginId) {
        // Fails fast in this order: the plugin is not declared, no service exists yet, or the
        // verify status is anything but 0.
        if (!isPluginDeclared(pluginId) || vrService == null || vrService.getVerifyStatus() != 0) {
            return false;
        }
        String ids = vrService.getPluginIds();
        // Ids are matched as exact strings with no trimming. For ids "3,7", plugin 7 is supported,
        // but in "3, 7" the entry " 7" does not match it.
        return ids != null && Arrays.asList(ids.split(",")).contains(String.valueOf(pluginId));
    }

    public static boolean isPlugin6DOFDeclared() {
        return isPluginDeclared(BrisatoPluginManager.getInstance().getValsaTraPluginId());
    }

    public static boolean isPluginMarkerDeclared() {
        return isPluginDeclared(BrisatoPluginManager.getInstance().getMarkerPluginId());
    }

    public static boolean isPluginRecordSupported() {
        return isPluginSupported(BrisatoPluginManager.getInstance().getRecordPluginId());
    }

    public static boolean isOffAxisAndMarkerForUnity() {
        // Needs the property to be exactly "1" (a missing property counts as "0") and the marker
        // plugin to be declared; verification is not checked.
        return "1".equals(getSystemProperty("nvr.ar.offaxis.distortion", "0")) && isPluginMarkerDeclared();
    }

    public static String getBrisatoSDKKeyContent(Context context) {
        return readAsset(context, SDK_KEY_ASSET);
    }

    public static String getEncryptionContent(Context context) {
        return readAsset(context, ENCRYPTION_ASSET);
    }

    public static void savaDataForKey(String key, String value) {
        if (appContext == null) {
            return;
        }
        SharedPreferences sp = appContext.getSharedPreferences(DATA_PREFS, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        sp.edit().putString(key, value).apply();
    }

    /**
     * Splits the key store's name data into its five fields; the data comes as it is stored, no
     * field is decoded here.
     */
    public static String[] parseBrisatoData(String data) {
        // String.split drops trailing empty fields, so "a,b,,," gives two parts. Null gives none.
        String[] parts = data == null ? new String[0] : data.split(",");
        // There are at least five slots, and more when the data has more fields, so nothing is cut
        // off. For example, "a,b" gives ["a","b","","",""].
        String[] out = new String[Math.max(5, parts.length)];
        Arrays.fill(out, "");
        System.arraycopy(parts, 0, out, 0, parts.length);
        return out;
    }

    private static String readAsset(Context context, String name) {
        if (context == null) {
            return null;
        }
        // try-with-resources closes the asset stream on every path. A missing asset or a read
        // error returns null instead of throwing.
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decoded as UTF-8 and trimmed, so surrounding whitespace or a final newline in the
            // asset is not part of the result.
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            return null;
        }
    }

    /* ---------------- manifest, system, files ---------------- */

    /** Application meta-data as a string (numbers stringified), null when absent. */
    public static String getMetaData(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle md = info.metaData;
            // containsKey tells an absent key from a present one with a null value, though both
            // return null.
            if (md == null || !md.containsKey(key)) {
                return null;
            }
            Object value = md.get(key);
            // Non-string values such as the integer 3 or boolean true come back as "3" and "true".
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            logError("getMetaData failed, " + key + ", " + e.getLocalizedMessage());
            return null;
        }
    }

    public static String getSystemProperty(String key, String def) {
        try {
            // android.os.SystemProperties is a hidden platform class, so it is reached by
            // reflection. Any failure, including its absence on a plain JVM, returns def.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            String value = (String) cls.getMethod("get", String.class, String.class).invoke(null, key, def);
            return value == null ? def : value;
        } catch (Exception e) {
            return def;
        }
    }

    /** A parameter of the vendor VR system service, null off the vendor OS. */
    public static String getSystemParameters(String key) {
        if (appContext == null) {
            return null;
        }
        // Looks up the vendor VR system service by name; getSystemService returns null where it
        // does not exist.
        INibiruVRManager manager = (INibiruVRManager) appContext.getSystemService("nibiruvr");
        return manager == null ? null : manager.getParameters(key);
    }

    public static String getSystemPlatform() {
        // Lower-cased, and empty when the property is unknown.
        return getSystemProperty("ro.board.platform", "").toLowerCase();
    }

    /** key=value lines of a text file; an empty map when it cannot be read. */
    public static HashMap<String, String> readConfigData(String path) {
        HashMap<String, String> map = new HashMap<>();
        File file = new File(path);
        if (!file.isFile()) {
            return map;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // eq > 0 skips lines without '=' and lines that start with it. Only the first '='
                // splits, so "a = b=c" maps "a" to "b=c". A repeated key keeps its last value.
                if (eq > 0) {
                    map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (Exception e) {
            // After a read error the entries parsed so far are still returned.
            logError("readConfigData failed, " + path + ", " + e.getLocalizedMessage());
        }
        return map;
    }

    public static boolean isSDKConfigExists() {
        return new File(SDK_CONFIG_PATH).isFile();
    }

    public static String getSDKConfig() {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(SDK_CONFIG_PATH))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets a '\n', so the text ends with one even if the file does not.
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            // Null, unlike the empty string an empty file gives, means the file could not be read.
            return null;
        }
        return sb.toString();
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    public static boolean isClassExist(String className) {
        try {
            // Class.forName also runs the class's static initializer. Catching Throwable makes
            // linkage errors count as absent too.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /* ---------------- device ---------------- */

    public static String getDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isAccessWifiStateAuthorized(Context context) {
        // Also true when the IPC caller holds the permission, not only this app.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** MAC of the interface that holds the first non-loopback IPv4 address, or null. */
    public static String getMacAddressByIP() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // A 4-byte address is IPv4. The method returns on the first match, so if that
                    // interface has no hardware address the result is null even when a later one
                    // has it.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return formatMac(ni.getHardwareAddress());
                    }
                }
            }
        } catch (Exception e) {
            logError("getMacAddressByIP failed, " + e.getLocalizedMessage());
        }
        return null;
    }

    /** MAC of the first interface that has one, or null. */
    public static String getMachineHardwareAddress() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                // formatMac gives null for an interface without a hardware address, such as
                // loopback, so the loop moves on.
                String mac = formatMac(nis.nextElement().getHardwareAddress());
                if (mac != null) {
                    return mac;
                }
            }
        } catch (Exception e) {
            logError("getMachineHardwareAddress failed, " + e.getLocalizedMessage());
        }
        return null;
    }

    /** MAC printed by busybox ifconfig after HWaddr, or null. */
    public static String getLocalMacAddressFromBusybox() {
        try {
            // Runs an external command and scans its output; any failure to start or read it is
            // logged and gives null.
            java.lang.Process p = Runtime.getRuntime().exec(new String[]{"busybox", "ifconfig"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int at = line.indexOf("HWaddr");
                    if (at >= 0) {
                        // Skips the 6 characters of the marker and trims. Anything after the
                        // address on that same line is kept as well.
                        return line.substring(at + 6).trim();
                    }
                }
            }
        } catch (Exception e) {
            logError("getLocalMacAddressFromBusybox failed, " + e.getLocalizedMessage());
        }
        return null;
    }

    private static String formatMac(byte[] mac) {
        if (mac == null || mac.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // %02x on a byte prints its unsigned value in two hex digits, so -1 becomes "ff". For
            // example, {0, 26, -1} formats as "00:1a:ff".
            sb.append(String.format("%02x", b));
        }
        return TextUtils.isEmpty(sb) ? null : sb.toString();
    }

    /* ---------------- images ---------------- */

    /** A YUV_420_888 image as NV21 bytes: the Y plane, then V and U interleaved. */
    public static byte[] YUV420toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // getBitsPerPixel is 12 for YUV_420_888, so a 4x2 image needs 4*2*12/8 = 12 bytes: 8 for Y
        // and 4 for chroma.
        byte[] out = new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
        Image.Plane[] planes = image.getPlanes();
        // Plane 0 is luma, one byte per pixel packed into the first width*height bytes.
        copyPlane(planes[0], width, height, out, 0, 1);
        int chromaOffset = width * height;
        // Plane 2 is V and plane 1 is U. V fills the even offsets after Y and U the odd ones, the
        // NV21 order; in the 4x2 example V lands at 8 and 10 and U at 9 and 11.
        copyPlane(planes[2], width / 2, height / 2, out, chromaOffset, 2);
        copyPlane(planes[1], width / 2, height / 2, out, chromaOffset + 1, 2);
        return out;
    }

    /**
     * Reads by absolute index, so the buffer position never moves. rowStride skips row padding and
     * pixelStride skips interleaved samples, writing width*height bytes outStride apart from
     * offset.
     */
    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int outStride) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int pos = offset;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[pos] = buffer.get(row * rowStride + col * pixelStride);
                pos += outStride;
            }
        }
    }

    /** NV21 bytes to ARGB pixels (BT.601). */
    public static void convertYUV420SPToARGB8888(byte[] input, int width, int height, int[] output) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // Chroma row j>>1 serves image rows j and j+1, since NV21 chroma is halved both ways.
            // Each chroma row holds width bytes, that is width/2 V,U pairs.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                // Luma is offset by 16 for the limited range and floored at 0.
                int y = (0xff & input[j * width + i]) - 16;
                if (y < 0) {
                    y = 0;
                }
                // A new V,U pair is read at each even column and reused for the odd column after
                // it; V comes first in NV21.
                if ((i & 1) == 0) {
                    v = (0xff & input[uvp++]) - 128;
                    u = (0xff & input[uvp++]) - 128;
                }
                // Fixed point with 10 fractional bits, where 1192 is about 1.164*1024. For
                // example, Y=235 with U=V=128 gives y=219 and 1192*219 = 261048 in every channel.
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Each channel holds 18 bits, and its top 8 (bits 10-17) move to red 16-23, green
                // 8-15 and blue 0-7 under full alpha. In the example 261048>>10 = 254, so the
                // pixel is 0xfffefefe.
                output[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    private static int clamp(int value) {
        // 262143 is 2^18-1, the largest value whose top 8 bits still fit one byte after the shifts
        // above.
        return value < 0 ? 0 : (value > 262143 ? 262143 : value);
    }
}

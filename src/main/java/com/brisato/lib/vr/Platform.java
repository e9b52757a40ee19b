/*
 * Holds the rendering and hardware capabilities reported for the device in a long array, and
 * exposes them through getters, platform-family checks and a log dump. The array constructor
 * decodes entries by position into fields and keeps the defaults for entries the array is too
 * short to hold; it then derives optMode. setOSServiceVersion sets the OS service code later on.
 * getPlatformStr and printPlatformInfo turn the numeric codes into text. printPlatformInfo writes
 * all values, together with the SDK version constants, as one info entry under the log tag NVR.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class Platform {

    /**
     * Codes for the first array entry. getPlatformStr names codes 0 to 11 and reports any other
     * value, 12 to 18 included, as Unsupported.
     */
    public static final int PLATFORM_GENERAL = 0;
    public static final int PLATFORM_RK_3288_CG = 1;
    public static final int PLATFORM_ACT_S900 = 2;
    public static final int PLATFORM_SAMSUNG = 3;
    public static final int PLATFORM_INTEL_T3 = 4;
    public static final int PLATFORM_INTEL_T4 = 5;
    public static final int PLATFORM_MTK_X20 = 6;
    public static final int PLATFORM_QUALCOMM = 7;
    public static final int PLATFORM_RK_3399 = 8;
    public static final int PLATFORM_SAMSUNG_8890VR = 9;
    public static final int PLATFORM_SAMSUNG_8895 = 10;
    public static final int PLATFORM_V9 = 11;
    public static final int PLATFORM_QCOM_820 = 12;
    public static final int PLATFORM_QCOM_835 = 13;
    public static final int PLATFORM_QCOM_845 = 14;
    public static final int PLATFORM_QCOM_855 = 15;
    public static final int PLATFORM_QCOM_865 = 16;
    public static final int PLATFORM_QCOM_XR1 = 17;
    public static final int PLATFORM_QCOM_XR2 = 18;

    /**
     * Printed as SINGLE or DUAL; any other screenMode prints as UNKNOWN.
     */
    public static final int SCREEN_SINGLE = 0;
    public static final int SCREEN_DUAL = 1;

    /**
     * Values of trackingMode. The default TRACKING_RAW_DATA_CVR, which is 0, prints as Raw Data
     * Fusion [C], and any unlisted value prints as Unknown.
     */
    public static final int TRACKING_QUAT = 101;
    public static final int TRACKING_RAW = 102;
    public static final int TRACKING_RAW_UNCALIBRATED = 103;
    public static final int TRACKING_RAW_ALL = 104;
    public static final int TRACKING_RAW_NATIVE = 105;
    public static final int TRACKING_OS = 106;

    public static final int TRACKING_TYPE_GYROSCOPE = 200;
    public static final int TRACKING_TYPE_ACCELEROMETER = 201;
    public static final int TRACKING_TYPE_TYPE_MAGNETIC_FIELD = 202;

    public static final int TRACKING_RAW_DATA_CVR = 0;

    /**
     * Values of dtrImpl; anything other than these two prints as UNKNOWN.
     */
    public static final int DTR_IMPL_DEFAULT = 0;
    public static final int DTR_IMPL_FEN = 1;

    /**
     * Package-private, unlike most fields, so classes in this package can read or set it directly;
     * performanceLevel is the same.
     */
    int platform = PLATFORM_GENERAL;
    private int version = 0;
    /**
     * Frame period in nanoseconds; 16,666,666 is one frame at 60 Hz.
     */
    private long frameTime = 16666666;
    private boolean enabledFlag = false;
    private boolean vsyncSupport = false;
    private boolean optMode = false;
    private boolean distortion = true;
    private boolean dtrOptMode = false;
    private int trackingMode = TRACKING_RAW_DATA_CVR;
    /**
     * -1 prints as AUTO, 0 as DIRECT MODE and 1 as SYNC MODE.
     */
    private int dtrRenderMode = -1;
    private int dtrImpl = DTR_IMPL_DEFAULT;
    /**
     * 1 means the left eye is refreshed before the right; see isLRRefresh.
     */
    private int refreshOrder = 1;
    private long vsyncDrift = 0;
    private boolean extraFlag = false;
    /**
     * Filled from the second-to-last array entry. printPlatformInfo shows 0 as APP, 1 as Native
     * and 2 as OS.
     */
    private int trackingSource = 0;
    private int extraValueA = 0;
    private int extraValueB = 0;
    /**
     * Stays -1 until setOSServiceVersion is called.
     */
    private int osServiceCode = -1;
    private boolean supportUnityDtr = false;
    private boolean supportSdkDtr = false;
    private boolean supportUnrealDtr = false;
    private int multiViewSupport = 0;
    int performanceLevel = -1;
    private int screenMode = 0;

    public int getDTRImpl() {
        return dtrImpl;
    }

    public boolean isSupportUnityDTR() {
        return supportUnityDtr;
    }

    public boolean isSupportSDKDTR() {
        return supportSdkDtr;
    }

    public boolean isSupportUnrealDTR() {
        return supportUnrealDtr;
    }

    /**
     * Leaves every field at its default: general platform, 60 Hz frame time and optMode false.
     */
    public Platform() {

    }

    /**
     * Entry i is read only when the array holds at least i + 3 values, because the last two
     * entries are taken as the tracking source and the vsync flag. With five entries, [0] becomes
     * platform, [1] version and [2] the enabled flag, then [3] becomes trackingSource and [4]
     * vsyncSupport. A boolean entry counts as true only when it is exactly 1. The array must be
     * non-null and hold at least two entries, since the trailing two are read without a length
     * check.
     */
    public Platform(long paramArray[]) {
        if (paramArray != null)
            Log.v("test", "platform length: " + paramArray.length);
        if (paramArray != null && paramArray.length >= 3)
            platform = (int) paramArray[0];
        if (paramArray != null && paramArray.length >= 4)
            version = (int) paramArray[1];
        if (paramArray != null && paramArray.length >= 5)
            enabledFlag = paramArray[2] == 1L;
        if (paramArray != null && paramArray.length >= 6) {
            frameTime = paramArray[3];
            // A period under 1 ms (1,000,000 ns), zero and negatives included, is replaced by
            // 1,000,000,000 / 60 = 16,666,666 ns in integer math.
            if (frameTime < 1000000) frameTime = 1000 * 1000 * 1000 / 60;
        }
        if (paramArray != null && paramArray.length >= 7)
            distortion = paramArray[4] == 1L;
        if (paramArray != null && paramArray.length >= 8)
            trackingMode = (int) paramArray[5];
        if (paramArray != null && paramArray.length >= 9)
            dtrOptMode = paramArray[6] == 1L;
        if (paramArray != null && paramArray.length >= 10)
            dtrRenderMode = (int) paramArray[7];
        if (paramArray != null && paramArray.length >= 11)
            dtrImpl = (int) paramArray[8];
        if (paramArray != null && paramArray.length >= 12)
            refreshOrder = (int) paramArray[9];
        if (paramArray != null && paramArray.length >= 13)
            vsyncDrift = paramArray[10];
        if (paramArray != null && paramArray.length >= 14)
            extraFlag = paramArray[11] == 1L;
        if (paramArray != null && paramArray.length >= 16)
            extraValueA = (int) paramArray[13];
        if (paramArray != null && paramArray.length >= 17)
            extraValueB = (int) paramArray[14];
        if (paramArray != null && paramArray.length >= 19)
            supportUnityDtr = 1 == (int) paramArray[16];
        if (paramArray != null && paramArray.length >= 20)
            supportSdkDtr = 1 == (int) paramArray[17];
        if (paramArray != null && paramArray.length >= 22)
            multiViewSupport = (int) paramArray[19];
        if (paramArray != null && paramArray.length >= 23)
            performanceLevel = (int) paramArray[20];
        if (paramArray != null && paramArray.length >= 24)
            screenMode = (int) paramArray[21];
        if (paramArray != null && paramArray.length >= 25)
            supportUnrealDtr = 1 == (int) paramArray[22];
        trackingSource = (int) paramArray[paramArray.length - 2];
        vsyncSupport = paramArray[paramArray.length - 1] == 1L;

        // Needs both a non-general platform code and a positive version; for example, platform 7
        // with version 0 leaves optMode false.
        optMode = platform > 0 && version > 0;
    }

    public int getOSServiceCode() {
        return osServiceCode;
    }

    public long getFrameTime() {
        return frameTime;
    }

    public int getPerformanceLevel() {
        return performanceLevel;
    }

    public long getVSyncDrift() {
        return vsyncDrift;
    }

    public int getDTRRenderMode() {
        return dtrRenderMode;
    }

    public boolean isDTROpt() {
        return dtrOptMode;
    }

    public boolean isOptMode() {
        return optMode;
    }

    /**
     * Any refreshOrder other than 1 counts as right-then-left.
     */
    public boolean isLRRefresh() {
        return refreshOrder == 1;
    }

    public int getTrackingMode() {
        return trackingMode;
    }

    public int getVersion() {
        return version;
    }

    public int getPlatform() {
        return platform;
    }

    public boolean isPlatformRK3288() {
        return platform == PLATFORM_RK_3288_CG;
    }

    public boolean isPlatformACT() {
        return platform == PLATFORM_ACT_S900;
    }

    public boolean isPlatformINTEL() {
        return platform == PLATFORM_INTEL_T3 || platform == PLATFORM_INTEL_T4;
    }

    public boolean isPlatformSamsung() {
        return platform == PLATFORM_SAMSUNG || platform == PLATFORM_SAMSUNG_8890VR || platform == PLATFORM_SAMSUNG_8895;
    }

    public boolean isPlatformVR9() {
        return platform == PLATFORM_V9;
    }

    public boolean isPlatformQualcomm() {
        return platform == PLATFORM_QUALCOMM;
    }

    public void setOSServiceVersion(int version) {
        osServiceCode = version;
    }

    /**
     * RK3288 gains the -CG suffix when either the SDK or the Unity DTR flag is set; the Unreal DTR
     * flag does not count.
     */
    public String getPlatformStr() {
        String pStr = "Unsupported";
        switch (platform) {
            case PLATFORM_GENERAL:
                pStr = "General";
                break;
            case PLATFORM_RK_3288_CG:
                pStr = "RK3288";
                if (supportSdkDtr || supportUnityDtr)
                    pStr = "RK3288-CG";
                break;
            case PLATFORM_ACT_S900:
                pStr = "ACT S900";
                break;
            case PLATFORM_SAMSUNG:
                pStr = "Samsung";
                break;
            case PLATFORM_INTEL_T3:
                pStr = "Intel T3";
                break;
            case PLATFORM_INTEL_T4:
                pStr = "Intel T4";
                break;
            case PLATFORM_MTK_X20:
                pStr = "MTK X20";
                break;
            case PLATFORM_QUALCOMM:
                pStr = "Qualcomm";
                break;
            case PLATFORM_RK_3399:
                pStr = "RK3399";
                break;
            case PLATFORM_SAMSUNG_8890VR:
                pStr = "Samsung 8890VR";
                break;
            case PLATFORM_SAMSUNG_8895:
                pStr = "Samsung 8895";
                break;
            case PLATFORM_V9:
                pStr = "VR9";
                break;
        }
        return pStr;
    }

    /**
     * Gathers every line in one StringBuilder and writes them as a single log entry. cxt supplies
     * the package name and is passed to BrisatoVRApi.getNVRLibVersion.
     */
    public void printPlatformInfo(Context cxt) {
        StringBuilder sb = new StringBuilder();
        sb.append(">>>>>>>>>>>>>>>>>>> Welcome to Brisato VR World \n");
        sb.append(">>>>>>>>>>>>>>>>>>> Release Date: " + "2020-05-21 11:13:15" + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> Hardware Platform: " + getPlatformStr() + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> Brisato Platform Version: " + version + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> Frame Time: " + frameTime + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> VSYNC Support: " + vsyncSupport + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> VSync Drift: " + vsyncDrift + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> Screen Mode: " + (screenMode == SCREEN_SINGLE ? "SINGLE" : (screenMode == SCREEN_DUAL ? "DUAL" : "UNKNOWN")) + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> DTR Opt Mode: " + dtrOptMode + " \n");

        sb.append(">>>>>>>>>>>>>>>>>>> DTR Support: S->" + supportSdkDtr + " U->" + supportUnityDtr + " UE->" + supportUnrealDtr + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> DTR Impl: " + (dtrImpl == DTR_IMPL_DEFAULT ? "Default" : (dtrImpl == DTR_IMPL_FEN ? "FEN" : "UNKNOWN")) + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> DTR Support Render: " + (dtrRenderMode == -1 ? "AUTO" : (dtrRenderMode == 0 ? "DIRECT MODE" : (dtrRenderMode == 1 ? "SYNC MODE" : "UNKNOWN"))) + " \n");


        // Zero or negative prints NO SUPPORT, 1 prints MultiView and 2 prints MultiView2. Larger
        // values print as Unknown followed by the number.
        String multiViewStr = multiViewSupport <= 0 ? "NO SUPPORT" : (multiViewSupport == 1 ? "MultiView" : (multiViewSupport == 2 ? "MultiView2" : "Unknown: " + multiViewSupport));
        sb.append(">>>>>>>>>>>>>>>>>>> MultiView Support: " + multiViewStr + " \n");

        sb.append(">>>>>>>>>>>>>>>>>>> Refresh Order: " + (isLRRefresh() ? "L -> R" : "R -> L") + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> Distortion: " + distortion + " \n");

        String trackingModeStr;
        switch (trackingMode) {
            case TRACKING_QUAT:
                trackingModeStr = "Fusion Quat";
                break;
            case TRACKING_RAW:
                trackingModeStr = "Raw Data Fusion [N]";
                break;
            case TRACKING_RAW_UNCALIBRATED:
                trackingModeStr = "Raw Data Uncalibrated";
                break;
            case TRACKING_RAW_DATA_CVR:
                trackingModeStr = "Raw Data Fusion [C]";
                break;
            case TRACKING_RAW_ALL:
                trackingModeStr = "Raw Data All";
                break;
            case TRACKING_RAW_NATIVE:
                trackingModeStr = "Native";
                break;
            case TRACKING_OS:
                trackingModeStr = "OS";
                break;
            default:
                trackingModeStr = "Unknown";
                break;
        }
        sb.append(">>>>>>>>>>>>>>>>>>> Tracking Mode: " + trackingModeStr + " \n");

        String source;
        // Values other than 0, 1 and 2 print as Unkown.
        switch (trackingSource) {
            case 0:
                source = "APP";
                break;
            case 1:
                source = "Native";
                break;
            case 2:
                source = "OS";
                break;
            default:
                source = "Unkown";
                break;

        }
        sb.append(">>>>>>>>>>>>>>>>>>> Tracking Source: " + source + " \n");

        sb.append(">>>>>>>>>>>>>>>>>>> Performance Level: " + performanceLevel + "\n");
        sb.append(">>>>>>>>>>>>>>>>>>> Version: SDK->" + BrisatoVRApi.NVR_SDK_VERSION
                + " JAR->" + BrisatoVRApi.NVR_JAR_VERSION
                + " DATE->" + BrisatoVRApi.NVR_JAR_RELEASE_DATE
                + " JID->" + BrisatoVR.JID
                + " Lib->" + BrisatoVRApi.getNVRLibVersion(cxt)
                + " Ser->" + osServiceCode
                + " SVNVER->" + BrisatoVRApi.NVR_JAR_RELEASE_SVN + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> APP Package: " + cxt.getPackageName() + " \n");
        sb.append(">>>>>>>>>>>>>>>>>>> Build.VERSION_CODES: " + Build.VERSION.SDK_INT);
        Log.i("NVR", sb.toString());
    }
}

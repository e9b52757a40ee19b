/*
 * Records an uncaught exception and then ends the app's process. Once registered as a thread's
 * uncaught-exception handler, uncaughtException collects the SDK version constants from
 * BrisatoVRApi, the app's version from the package manager and the fields of android.os.Build read
 * by reflection. It logs the stack trace to logcat. When external storage is mounted, it also
 * appends all of this to a new file in a BrisatoSDK.Log folder on that storage. The Context given
 * to the constructor is kept for the package name and package manager lookups.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static String TAG = "ccc";

    private Context context;

    /**
     * The pattern uses only underscores as separators, so the formatted time can be part of a file
     * name. It formats in the default locale and time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());

    /**
     * Counts the crashes handled by this instance and is appended to the file name, so two reports
     * stamped with the same second still get different names.
     */
    private int id = 0;

    public CrashReporter(Context context) {
        this.context = context;
    }

    @Override
    public final void uncaughtException(Thread throwThread, Throwable throwable) {
        id++;
        System.out.println(">>>>>>>>>> 程序出错，请查看 sdcard/BrisatoSDK.Log目录下log文件... ");
        String packageName = context.getPackageName();

        String apiVersionInfo = String.format(Locale.getDefault(), "ApiVerInfo : ReleaseDate %d, JarVersion %d, SDKVersion %d",
                BrisatoVRApi.NVR_JAR_RELEASE_DATE, BrisatoVRApi.NVR_JAR_VERSION, BrisatoVRApi.NVR_SDK_VERSION);

        String appVersionInfo = getAppVersionInfo();
        String buildVersionInfo = dumpBuildInfo();

        // The whole stack trace, causes included, is rendered into one string so the same text
        // goes to logcat and to the file.
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        printWriter.close();
        final String errorInfo = result.toString();
        Log.e(TAG, ">>>>>>>>>> " + errorInfo);

        String sdCardState = Environment.getExternalStorageState();
        boolean sdCardExist = false;
        // Any state other than MEDIA_MOUNTED, read-only mounts included, skips the file and leaves
        // only the logcat copy.
        if (!TextUtils.equals(Environment.MEDIA_MOUNTED, sdCardState)) {
            Log.e(TAG, "write error log failed , getExternalStorageState is not MEDIA_MOUNTED ! " + sdCardState);
        } else {
            sdCardExist = true;
        }

        if (sdCardExist) {
            String path = Environment.getExternalStorageDirectory().getPath() + "/BrisatoSDK.Log";
            File fileDir = new File(path);
            // mkdir makes only the last folder level and just returns false when it already
            // exists. If the folder cannot be made, opening the stream below throws
            // FileNotFoundException, which is logged.
            fileDir.mkdir();
            Calendar calendar = Calendar.getInstance();
            String time = dateFormat.format(calendar.getTime());
            // For package com.example.app and the first crash this gives
            // com.example.app.crash-<yyyy_MM_dd_HH_mm_ss>_1.log.
            String fileName = packageName + ".crash-" +  time + "_" + id + ".log";
            File errorFile = new File(fileDir.getAbsolutePath(), fileName);

            try {
                // Opened in append mode. The sections go in order: time, SDK versions, app
                // version, Build fields, then the stack trace. The Build dump already ends each
                // field with a newline.
                FileOutputStream fos = new FileOutputStream(errorFile, true);
                StringBuilder sb = new StringBuilder();
                sb.append("Time : " + time + "\n");
                sb.append(apiVersionInfo + "\n");
                sb.append(appVersionInfo + "\n");
                sb.append(buildVersionInfo);
                sb.append(errorInfo);
                fos.write(sb.toString().getBytes());
                fos.flush();
                fos.close();

            } catch (FileNotFoundException e) {
                Log.e(TAG, "error : ", e);
            } catch (IOException e) {
                Log.e(TAG, "error : ", e);
            }
        }

        // No other handler is called after this one. After a 100 ms pause the process kills
        // itself, and an interrupt during the pause is logged and the kill still happens.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Log.e(TAG, "error : ", e);
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Looks up this app's own PackageInfo. If that throws, the Chinese fallback text is returned,
     * so the report still gets an app line.
     */
    private String getAppVersionInfo() {
        String appInfo = "版本号未知";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            appInfo = "AppVerInfo :" + " VersionName " + pi.versionName + ", VersionCode " + pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appInfo;
    }

    /**
     * Reads each field declared on Build with get(null) and writes one name=value line per field.
     * The try wraps the whole loop, so the first field that throws ends it, and the lines gathered
     * before it are still returned.
     */
    private static String dumpBuildInfo() {
        StringBuffer sb = new StringBuffer();
        try {
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                sb.append(field.getName() + "=" + field.get(null).toString());
                sb.append("\n");
            }
        } catch (Exception e) {
            Log.e(TAG, "error : ", e);
        }

        return sb.toString();
    }
}

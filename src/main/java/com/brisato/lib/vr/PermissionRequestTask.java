/*
 * Processes a list of permission names. On API 23 and up it keeps only those not yet granted and
 * asks the system for them using the activity's shared request code. Below 23 it reads the current
 * grant state of each one and passes the results straight to the activity's
 * onRequestPermissionsResult. Either way the activity receives the same callback with the same
 * request code.
 */
package com.brisato.lib.vr;

import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * 检查并申请尚未授予的权限
 */
final class PermissionRequestTask implements Runnable {
    private EventHandler host;
    private String[] permissions;
    PermissionRequestTask(EventHandler host,String[] permissions) {
        this.host = host;
        this.permissions = permissions;
    }

    @Override
    public final void run() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BrisatoVR.logDebug("requestPermissions.SDK." + android.os.Build.VERSION.SDK_INT);
            int permissionCount = permissions.length;
            PackageManager pm = host.activity.getPackageManager();
            String packageName = host.activity.getPackageName();
            ArrayList<String> needPermissions = new ArrayList<>();
            // checkPermission is used in both branches, so the filter reflects the current grant
            // state at the moment the task runs.
            for (int i = 0; i < permissionCount; i++) {
                if (pm.checkPermission(permissions[i], packageName)
                        != PackageManager.PERMISSION_GRANTED) {
                    needPermissions.add (permissions[i]);
                    BrisatoVR.logDebug("NEED GRANT "+permissions[i]);
                }
            }
            // When everything is already granted nothing is requested, so no result callback
            // arrives and no cc_prst event follows.
            if (needPermissions.size() > 0)
                host.activity.requestPermissions(needPermissions.toArray(new String[needPermissions.size()]), BrisatoVRActivity.permissionRequestCode);
        }else {
            BrisatoVR.logDebug("requestPermissions.packageManager.checkPermission");
            PackageManager pm = host.activity.getPackageManager();
            String packageName = host.activity.getPackageName();
            int permissionCount = permissions.length;
            int[] grants = new int[permissionCount];
            for (int i = 0; i < permissionCount; i++) {
                grants[i] = pm.checkPermission(permissions[i], packageName);
            }
            // Passes the original array and the raw results, PERMISSION_GRANTED (0) or
            // PERMISSION_DENIED (-1), one for each name.
            host.activity.onRequestPermissionsResult(BrisatoVRActivity.permissionRequestCode, permissions, grants);
        }
    }
}

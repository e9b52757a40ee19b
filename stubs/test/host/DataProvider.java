/*
 * Stand-in for the headset's data-provider service (package com.aldero.dataprovider, action
 * com.aldero.dataprovider.IService): it grants head data to the app whose permission key is the
 * MD5 of its package name and signing certificates, answers through the app's callbacks, and then
 * serves the head quaternion (w, x, y, z) the headset last measured.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.aldero.dataprovider.IService;
import com.aldero.dataprovider.IServiceCallback;
import com.aldero.dataprovider.Quaternion;
import com.aldero.utils.Md5Util;

import java.util.ArrayList;
import java.util.List;

public class DataProvider extends IService.Stub {
    private static final String PACKAGE = "com.aldero.dataprovider";

    private final Application client;
    private final List<IServiceCallback> callbacks = new ArrayList<>();
    private final Quaternion quaternion = new Quaternion();
    private boolean granted;

    private DataProvider(Application client) {
        this.client = client;
    }

    /** Installs the provider's package and answers binds to its action. */
    public static DataProvider install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        DataProvider provider = new DataProvider(app);
        Intent intent = new Intent(PACKAGE + ".IService").setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE, PACKAGE + ".DataService"), provider);
        return provider;
    }

    /** The headset measured this orientation. */
    public void measure(float w, float x, float y, float z) {
        quaternion.setValue(new float[]{w, x, y, z});
    }

    @Override public void registerCallback(IServiceCallback callback) { callbacks.add(callback); }
    @Override public void unregisterCallback(IServiceCallback callback) { callbacks.remove(callback); }

    @Override
    public void permissionObtain(String key) throws RemoteException {
        granted = !key.isEmpty() && key.equals(Md5Util.getMd5String(client));
        for (IServiceCallback callback : callbacks) {
            callback.pushPermission(granted);
        }
    }

    @Override public Quaternion getQuaternion() { return granted ? quaternion : null; }
}

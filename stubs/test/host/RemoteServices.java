/*
 * Host side of installing a device's remote service under Robolectric: the package manager
 * resolves the service for its action, and binding the intent the client builds connects it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

final class RemoteServices {
    private RemoteServices() {
    }

    /** @param byComponent the client binds the resolved component, else the resolved package */
    static void register(Application app, String action, ComponentName name, IBinder binder, boolean byComponent) {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(action));
        Intent bound = byComponent ? new Intent(action).setComponent(name) : new Intent(action).setPackage(name.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bound, name, binder);
    }
}

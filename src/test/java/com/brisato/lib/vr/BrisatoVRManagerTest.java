/*
 * Checks, under Robolectric, how the VR service works with a remote configuration service that
 * setUp installs fresh for each test. Lens values flow in from the remote, field-of-view changes
 * reset to them, tracker resets flow out to the app, and listeners and bindings follow pause and
 * resume. Each test gets its service through start(), which clears earlier initialisation and
 * drains the main looper so the asynchronous bind has finished before any assertion. Remote state
 * must therefore be set before start(), and the remote's public listeners, platform and helpers
 * fields are then read directly.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.ConfigService;

@RunWith(RobolectricTestRunner.class)
public class BrisatoVRManagerTest {
    /**
     * Holds the lens config the service reads, plus what the service sent back: its listeners,
     * platform and helper flags.
     */
    private ConfigService remote;

    @Before
    public void setUp() throws Exception {
        // A new instance per test keeps listener counts and helper maps from depending on other
        // tests.
        remote = ConfigService.install(RuntimeEnvironment.getApplication());
    }

    /** A view on a plain phone, as an app without an activity builds it; its service once bound. */
    private BrisatoVRServiceGL start() {
        // Clearing forces a fresh initialisation, so config set just before this call is picked
        // up; the loop in the first test needs this to see its second distance.
        BrisatoVR.clearBeforeInit();
        BrisatoVRView view = new BrisatoVRView(RuntimeEnvironment.getApplication());
        // Bind results are delivered through the main looper, so idling lets the connection
        // complete before the service is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (BrisatoVRServiceGL) view.getBrisatoVRService();
    }

    private static float[] nearFar(BrisatoVRServiceGL service) {
        // The shadow keeps each float parameter by key; key 1 holds near and far, as the later
        // {0.045, 1000} check shows.
        Map<Integer, float[]> params = ReflectionHelpers.getField(Shadow.extract(service), "floatParams");
        // Null if the service never sent key 1.
        return params.get(1);
    }

    /** the remote service's lens config reaches the service; a changed FOV resets to it; a reset reaches the app. */
    @Test
    public void lensConfigAndResetComeFromTheRemoteService() throws Exception {
        BrisatoVRServiceGL service = null;
        // Two passes with different distances show the value is read at each start rather than
        // kept from the first.
        for (float distance : new float[]{0.038f, 0.045f}) {
            remote.config.setScreen_to_lens_distance_v2(distance);
            // Offsetting the IPD by 0.02 keeps the two values apart in the config array: 0.038
            // gives 0.058, 0.045 gives 0.065.
            remote.config.eye_ipd_v2 = distance + 0.02f;
            service = start();
            float[] config = service.getNVRConfig();
            // Zero tolerance: index 13 must carry the distance exactly and index 9 the IPD.
            assertEquals(distance, config[13], 0);
            assertEquals(distance + 0.02f, config[9], 0);
        }
        // The service is from the second pass, so its near value starts at 0.045 and widening the
        // FOV by 5 must move it away.
        service.changeFov(5);
        assertNotEquals(0.045f, nearFar(service)[0], 0.001f);
        service.resetFov();
        assertArrayEquals(new float[]{0.045f, 1000}, nearFar(service), 0);

        List<Boolean> resets = new ArrayList<>();
        service.setNVRTrackerListener(resets::add);
        // The last listener is the one this service registered; calling it stands in for the
        // remote asking for a reset, which the app hears as false.
        remote.listeners.get(remote.listeners.size() - 1).resetTracker();
        assertEquals(List.of(false), resets);
    }

    /** on connect the unset platform and helper flag are sent; pause unregisters, resume registers again. */
    @Test
    public void pauseLeavesAndResumeRejoinsTheRemoteService() {
        BrisatoVRServiceGL service = start();
        // -1 is what the service sends when no platform has been set.
        assertEquals(-1, remote.platform);
        assertEquals(Map.of(service.getClientPackageName(), false), remote.helpers);
        assertEquals(1, remote.listeners.size());
        // Removal happens during pause itself with no looper run, while registering again after
        // resume needs the looper to run.
        service.onPause();
        assertTrue(remote.listeners.isEmpty());
        service.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, remote.listeners.size());
    }

    /** a manager, even without a client, binds the system's config service, not an ordinary app's listed first. */
    @Test
    public void onlyTheSystemConfigServiceIsBound() {
        // An ordinary app's service answering the same action, added before the manager starts so
        // it is listed first.
        ComponentName other = new ComponentName("com.acme.vr", "com.acme.vr.ConfigService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(other, new IntentFilter(ConfigService.ACTION));
        // A null client still makes the manager bind.
        new BrisatoVRManager().onStart(RuntimeEnvironment.getApplication(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // One listener on the installed remote shows it, and not the other app's service, was
        // bound.
        assertEquals(1, remote.listeners.size());
    }

    /** a restarted service gets a listener again; pause unbinds the binding, resume binds once more. */
    @Test
    public void aRestartedServiceIsJoinedAgain() {
        BrisatoVRServiceGL service = start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The first bound connection is the one the service made in start().
        ServiceConnection connection = app.getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName("com.brisato.vrconfig", ConfigService.class.getName());
        // A new instance on the same connection stands in for the remote process restarting.
        ConfigService restarted = new ConfigService();
        connection.onServiceDisconnected(name);
        connection.onServiceConnected(name, restarted);
        assertEquals(1, restarted.listeners.size());
        service.onPause();
        // Pause must unbind exactly the connection that was restarted.
        assertEquals(List.of(connection), app.getUnboundServiceConnections());
        service.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        // Resume binds once, leaving one bound connection rather than two.
        assertEquals(1, app.getBoundServiceConnections().size());
    }
}

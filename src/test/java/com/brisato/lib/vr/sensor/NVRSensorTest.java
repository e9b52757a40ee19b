/*
 * Tests the head sensor sources behind NVRSensor: AlderoSensor fed by a bound data provider, the
 * Android sensor path, and a 6DoF service whose rotation and position reach the Cardboard path
 * through AndroidExtSensor. One NVRSensorListener collects head rotations and raw sensor samples.
 * Provider data is handled on the main looper, so tests idle it or advance it 16 ms per poll.
 * setUp clears BrisatoVR and ValsaTraManager state and tearDown restores the static
 * useCardboardSDK flag, since both outlive a test.
 */
package com.brisato.lib.vr.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.EngineMode;
import com.brisato.service.Brisato6DOFService;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.DataProvider;
import host.SixDofService;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
public class NVRSensorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<float[]> rotations = new ArrayList<>();
    private final List<float[]> samples = new ArrayList<>();
    private final NVRSensorListener listener = new NVRSensorListener() {
        @Override public void onHeadPosition(float[] position) { }
        @Override public void onHeadRotation(float[] headView) { rotations.add(headView); }
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        @Override public void onSensorChanged(SensorEvent event) { samples.add(event.values); }
    };

    @Before
    public void setUp() {
        BrisatoVR.clearBeforeInit();
        ValsaTraManager.clear();
    }

    @After
    public void tearDown() {
        EngineMode.useCardboardSDK = false;
    }

    private void poll() {
        // Advances the main looper by 16 ms, running whatever the sensor has scheduled in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Row-major rotation about Y, as SensorManager writes it. */
    private static float[] aboutY(double degrees) {
        float[] m = new float[16];
        // The unit quaternion (0, sin θ/2, 0, cos θ/2) is a rotation by θ about Y;
        // getRotationMatrixFromVector takes x, y, z, w and fills a 4x4 matrix when given 16
        // floats.
        double half = Math.toRadians(degrees) / 2;
        SensorManager.getRotationMatrixFromVector(m, new float[]{0, (float) Math.sin(half), 0, (float) Math.cos(half)});
        return m;
    }

    /** The provider grants the signed app; AlderoSensor turns its quaternions into rotations. */
    @Test
    public void alderoSensorRotatesByTheServedQuaternions() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        // The package is reinstalled with this signature so the provider can identify and grant
        // the app; the second test leaves it unset and gets no data.
        info.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
        shadowOf(app.getPackageManager()).installPackage(info);
        DataProvider provider = DataProvider.install(app);
        NVRSensor sensor = BrisatoVR.getBrisatoSensor(app);
        // With the provider installed, getBrisatoSensor picks the ALDERO source.
        assertEquals(BrisatoVR.SensorType.ALDERO, sensor.getSensorDataSource());
        sensor.start(app, 1, listener);
        assertTrue(sensor.isStarted());

        // measure takes w first: (1, 0, 0, 0) is the identity, so the first rotation must equal
        // aboutY(0).
        provider.measure(1, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(aboutY(0), rotations.get(0), 1e-6f);
        // 90° about the provider's z axis, the head's vertical.
        provider.measure((float) Math.sqrt(0.5), 0, 0, (float) Math.sqrt(0.5));
        poll();
        assertArrayEquals(aboutY(90), rotations.get(1), 1e-6f);
        // reset makes the current orientation the new zero, so the unchanged 90° sample now reads
        // as the identity.
        sensor.reset();
        poll();
        assertArrayEquals(aboutY(0), rotations.get(2), 1e-6f);
        // The provider's process dies: polling stops without a crash.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Every bound connection is told that its service disconnected, with a null name, as
            // it would be if the provider process died.
            connection.onServiceDisconnected(null);
        }
        poll();
        sensor.stop();
        poll();
        // No rotation arrives after the disconnect or after stop, so the count stays at three.
        assertEquals(3, rotations.size());
    }

    /** An app the provider cannot identify gets no data; with no provider, start fails. */
    @Test
    public void alderoSensorStaysIdleWhenRefusedOrUnbound() {
        // The package keeps its default signatures here, unlike in the first test, so the provider
        // cannot identify it.
        DataProvider.install(app);
        NVRSensor sensor = BrisatoVR.getBrisatoSensor(app);
        sensor.start(app, 1, listener);
        shadowOf(Looper.getMainLooper()).idle();
        poll();
        assertTrue(rotations.isEmpty());
        sensor.stop();

        // As on a device: nothing answers the action, and unbinding what was never bound throws.
        shadowOf(app).declareActionUnbindable("com.aldero.dataprovider.IService");
        // The first call makes binding to that action fail, and this flag makes unbindService
        // throw IllegalArgumentException; the final stop passes only if the sensor keeps that
        // exception in.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        // Built directly rather than through BrisatoVR, so that it starts against the unbindable
        // action.
        sensor = new AlderoSensor(BrisatoVR.SensorType.ALDERO);
        sensor.start(app, 1, listener);
        assertFalse(sensor.isStarted());
        sensor.stop();
    }

    /** Started again after destroy, with no 6DoF service left, the sensor reads the Android sensors. */
    @Test
    public void androidSensorStartsWithoutSixDofService() {
        // The shadow SensorManager starts with no sensors, so a gyroscope is added before the
        // sensor starts.
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(gyro);
        NVRSensor sensor = BrisatoVR.getBrisatoSensor(app);
        // destroy comes before start, which is the case under test; starting with mode 102 then
        // listens to the Android sensors.
        sensor.destroy();
        sensor.start(app, 102, listener);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{1, 2, 3}).build());
        // The sample is the event's raw values, passed on unchanged; a delta of 0 demands exact
        // equality.
        assertArrayEquals(new float[]{1, 2, 3}, samples.get(0), 0);
        sensor.stop();
    }

    /**
     * Behind the 6DoF plugin gate, the service's rotation and position reach the Cardboard
     * service through AndroidExtSensor; once the service dies its rotation is no longer used.
     */
    @Test
    public void sixDofServiceFeedsRotationAndPosition() throws Exception {
        VendorVRManager.install(app);
        SixDofService device = SixDofService.install(app);
        device.connect();
        // useCardboardSDK is static and set before the activity is built so that the service takes
        // that path; tearDown resets it.
        EngineMode.useCardboardSDK = true;
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        BrisatoVRService service = activity.get().getBrisatoVRView().getBrisatoVRService();
        NVRSensor sensor = service.getNVRSensor();
        Brisato6DOFService sixDof = sensor.getBrisato6DOFService();
        // The 6DoF service stays unavailable until the plugin gate runs readyToInit.
        assertFalse(sixDof.isServiceAvailable());
        ReflectionHelpers.callInstanceMethod(sixDof, "readyToInit"); // what the gate runs when licensed
        shadowOf(Looper.getMainLooper()).idle();

        float s = (float) Math.sqrt(0.5);
        // The rotation here is ordered x, y, z, w: (0, s, 0, s) is 90° about Y, matching
        // aboutY(90); the second array is the position.
        device.measure(new float[]{0, s, 0, s}, new float[]{0.1f, 0.2f, 0.3f});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensor.hasRotationMode());
        assertArrayEquals(aboutY(90), service.getHeadInfoFromExtSensor(), 1e-6f);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, service.getHeadPositionFromExtSensor(), 0);

        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Only connections whose class name starts with com.valsatra. are cut, so the other
            // bound services stay connected.
            if (connection.getClass().getName().startsWith("com.valsatra.")) {
                connection.onServiceDisconnected(SixDofService.NAME);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the disconnect the sensor no longer reports rotation mode, and pausing the
        // activity stops the sensor.
        assertFalse(sensor.hasRotationMode());
        activity.pause();
        assertFalse(sensor.isStarted());
    }
}

/*
 * Checks how the sensor service delivers headset sensor data to listeners under Robolectric. Each
 * test adds hardware sensors to the shadow SensorManager, takes the sensor service from the
 * BrisatoService registry and registers listeners. It then drives data in through hardware sensor
 * events, VendorVRManager parameters or the VR service's head pose, and compares what the
 * listeners collected. setUp empties the registry and installs VendorVRManager, so every test
 * works on a newly built service, and each test adds its hardware sensors before asking for that
 * service.
 */
package com.brisato.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.Looper;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.service.BrisatoSensorService.IBrisatoSensorDataListener;
import com.brisato.service.BrisatoSensorService.SENSOR_LOCATION;
import com.brisato.service.BrisatoSensorService.SENSOR_TYPE;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
public class BrisatoSensorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's SensorManager: sensors added here are the ones the service can
     * find, and events sent through it go straight to the listeners registered on those sensors.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    /**
     * A concurrent list, because vendor polling runs on the service's own handler thread while the
     * test thread reads the list.
     */
    private final List<BrisatoSensorEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Appends every delivered event; one test registers this same listener for two sensor types,
     * so their events mix here.
     */
    private final IBrisatoSensorDataListener listener = events::add;
    private VendorVRManager os;

    @Before
    public void setUp() {
        // Drops cached services, so the lookup in each test builds a new sensor service.
        BrisatoVR.clearBeforeInit();
        // Kept so tests can publish vendor values through its parameters and floatParameters maps.
        os = VendorVRManager.install(app);
    }

    private static BrisatoSensorService service(Context context) {
        return BrisatoService.getBrisatoService(BrisatoService.TYPE.SENSOR, context);
    }

    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /**
     * Sends count events synchronously, with all three axes set to value and timestamps running
     * from 0 to count minus 1.
     */
    private void feed(Sensor sensor, int count, float value) {
        for (int i = 0; i < count; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[]{value, value, value}).setTimestamp(i).build());
        }
    }

    /** A head gyroscope listener gets every tenth hardware gyroscope event until it leaves. */
    @Test
    public void gyroscopeEventsReachTheHeadListener() {
        Sensor gyro = sensor(Sensor.TYPE_GYROSCOPE);
        BrisatoSensorService s = service(app);
        assertTrue(s.registerSensorListener(SENSOR_TYPE.GYROSCOPE, SENSOR_LOCATION.HMD, listener));
        // One listener per type and location: a second registration for the same pair is refused.
        assertFalse(s.registerSensorListener(SENSOR_TYPE.GYROSCOPE, SENSOR_LOCATION.HMD, e -> { }));
        feed(gyro, 20, 1.5f);
        // After unregistering, the next ten events must add nothing, so the size stays at the two
        // kept from the twenty sent at 1.5.
        s.unregisterSensorListener(listener);
        feed(gyro, 10, 2f);
        assertEquals(2, events.size());
        BrisatoSensorEvent event = events.get(0);
        assertEquals(SENSOR_TYPE.GYROSCOPE, event.sensorType);
        assertEquals(SENSOR_LOCATION.HMD, event.sensorLocation);
        // z carries the third axis value that feed sent.
        assertEquals(1.5f, event.z, 0);
    }

    /** With the VR service's sensor running, events come through it and the HMD rotation is its head pose. */
    @Test
    public void headRotationComesFromTheVRService() {
        Sensor gyro = sensor(Sensor.TYPE_GYROSCOPE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        BrisatoVRService vr = activity.getBrisatoVRService();
        // The native core starts the head sensor through this up-call.
        ReflectionHelpers.callInstanceMethod(vr, "startSensor", ClassParameter.from(int.class, 102));
        BrisatoSensorService s = service(activity);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        // Before any head pose is set, the HMD rotation is the identity matrix.
        assertArrayEquals(identity, s.getHMDRotationMatrix(), 0);

        assertTrue(s.registerSensorListener(SENSOR_TYPE.GYROSCOPE, SENSOR_LOCATION.HMD, listener));
        feed(gyro, 10, 0.5f);
        // Ten gyroscope events on the VR service path still give one delivery.
        assertEquals(1, events.size());
        float[] pose = new float[16];
        // A 30 degree rotation about the y axis; once the head info holds it, the service must
        // return exactly this matrix.
        Matrix.setRotateM(pose, 0, 30, 0, 1, 0);
        vr.getHeadInfo().updateHeadView(pose);
        assertArrayEquals(pose, s.getHMDRotationMatrix(), 0);
    }

    /** Light and proximity reach their listeners from the vendor parameters (polled) or the hardware sensors. */
    @Test
    public void lightAndProximityReachTheirListeners() {
        Sensor proximity = sensor(Sensor.TYPE_PROXIMITY);
        List<String> seen = new ArrayList<>();
        // The light value is published as a string and reaches the listener as the number 120.
        os.parameters.put("light_value", "120");
        BrisatoSensorService s = service(app);
        s.registerLightChangeListener(v -> seen.add("light " + v));
        s.registerProximityChangeListener(v -> seen.add("near " + v));
        // Idling 100 ms lets the poll report 120; because the list must hold exactly three
        // entries, the unchanged 120 is reported only once across both idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[]{5}).build());
        os.parameters.put("light_value", "80");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("light 120", "near 5", "light 80"), seen);
    }

    /** Values the vendor service publishes are polled once per period for each listener. */
    @Test
    public void vendorValuesArePolledOncePerPeriod() {
        os.floatParameters.put("hmd_gyro_values", new float[]{1, 2, 3});
        os.floatParameters.put("hmd_gravity_values", new float[]{0, 9.8f, 0});
        BrisatoSensorService s = service(app);
        s.registerSensorListener(SENSOR_TYPE.GYROSCOPE, SENSOR_LOCATION.HMD, listener);
        s.registerSensorListener(SENSOR_TYPE.ACCELEROMETER, SENSOR_LOCATION.HMD, listener);
        // Polling runs on the service's handler thread, so its looper, not the main one, is driven
        // here.
        Looper looper = s.mSensorHandlerThread.getLooper();
        shadowOf(looper).idle();
        // The baseline is taken after the first idle, because the number of events already due at
        // registration is not asserted.
        int polled = events.size();
        // One 10 ms period later, each of the two registrations gets one more polled event, hence
        // two.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        shadowOf(looper).idle();
        assertEquals(polled + 2, events.size());
        // The gyroscope values {1, 2, 3} arrive with z equal to their third element.
        assertTrue(events.stream().anyMatch(e -> e.sensorType == SENSOR_TYPE.GYROSCOPE && e.z == 3));
    }

    /** Without the headset OS the hardware sensors serve the sensor and light listeners. */
    @Test
    public void withoutTheHeadsetOSTheHardwareSensorsServe() {
        // With no vendor service registered under its name, the service must fall back to the
        // hardware sensors added below.
        shadowOf(app).setSystemService(VendorVRManager.SERVICE_NAME, null);
        Sensor gyro = sensor(Sensor.TYPE_GYROSCOPE);
        Sensor light = sensor(Sensor.TYPE_LIGHT);
        List<Integer> lux = new ArrayList<>();
        BrisatoSensorService s = service(app);
        assertTrue(s.registerSensorListener(SENSOR_TYPE.GYROSCOPE, SENSOR_LOCATION.HMD, listener));
        s.registerLightChangeListener(lux::add);
        feed(gyro, 10, 1f);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                .setValues(new float[]{7}).build());
        // Ten hardware gyroscope events give one delivery, and the light value 7 arrives as the
        // integer 7.
        assertEquals(1, events.size());
        assertEquals(List.of(7), lux);
    }
}

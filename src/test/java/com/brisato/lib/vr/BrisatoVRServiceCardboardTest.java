/*
 * Runs the Cardboard path of the VR service inside a full activity, with a fake gyroscope and
 * accelerometer and a shadowed native tracker. It checks eye drawing, FOV changes, overlay
 * placement, sensor-driven head pose, tracker locks and resets, and the FPS command. start() sets
 * the static EngineMode switches before the activity is built, and tearDown restores them because
 * statics outlive each test. Samples carry timestamps that advance 10 ms apiece so the tracker
 * sees a steady rate. frame() draws once and reads back the yaw the renderer copied in onPreFrame;
 * renderer callbacks append to calls for order checks.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.brisato.lib.vr.tracker.HeadInfo;
import com.evvirex.larkxr_app_nolo.MainActivity;
import com.google.vrtoolkit.cardboard.FieldOfView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

import host.Display;
import host.Graphics;
import host.NativeTracker;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeTracker.class)
public class BrisatoVRServiceCardboardTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Filled by onPreFrame: index 1 is read as rotation about the vertical and index 0 as the tilt
     * set by gravity.
     */
    private final float[] euler = new float[3];
    private final Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Installed with the test object, so the vendor manager exists before any activity starts.
     */
    private final VendorVRManager vendor = VendorVRManager.install(RuntimeEnvironment.getApplication());
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private ActivityController<MainActivity> app;
    private BrisatoVRView view;
    private Display display;
    /**
     * Sensor timestamp in nanoseconds, shared by both sensors so their samples stay in order.
     */
    private long time;

    class Renderer implements NVRStereoRenderer {
        @Override public void onSurfaceCreated(EGLConfig config) { }
        @Override public void onSurfaceChanged(int width, int height) { calls.add("changed " + width); }
        @Override public void onPreFrame(HeadInfo headInfo) { headInfo.getEulerAngles(euler, 0); calls.add("pre"); }
        /**
         * Slot 12 of the eye view is its x translation, which tells left from right.
         */
        @Override public void onDrawEye(NVREye eye) { calls.add("eye " + eye.getType() + " " + eye.getView()[12]); }
        @Override public void onFinFrame() { calls.add("fin"); }
        @Override public void onRendererShutdown() { calls.add("shutdown"); }
    }

    @After
    public void tearDown() {
        // Restores the defaults so other test classes do not run in Cardboard mode.
        EngineMode.useCardboardSDK = false;
        EngineMode.trackerType = TRACKER.NVR;
    }

    /** Starts the app in Cardboard mode and shows a view with this test's renderer. */
    private BrisatoVRServiceCardboard start(TRACKER tracker) throws Exception {
        // Sensors are added before the activity is built so they exist when listeners register.
        shadowOf(sensors).addSensor(gyro);
        shadowOf(sensors).addSensor(accel);
        // These statics choose the service and tracker, so they must be set before the activity
        // and view are created.
        EngineMode.useCardboardSDK = true;
        EngineMode.trackerType = tracker;
        app = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        view = new BrisatoVRView(app.get());
        view.setNVRRenderer(new Renderer());
        display = new Display(view, "mRenderer");
        display.surface(1920, 1080);
        return (BrisatoVRServiceCardboard) view.getBrisatoVRService();
    }

    /** Draws a frame; returns the head's rotation about the vertical in whole degrees. */
    private long frame() {
        display.frames(1);
        // Rounds the yaw to whole degrees, so small integration error still yields e.g. exactly 90
        // after turn(90).
        return Math.round(Math.toDegrees(euler[1]));
    }

    private void send(Sensor sensor, float x, float y, float z) {
        // Each sample is 10 ms after the last, whatever the sensor.
        time += 10_000_000L;
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(time).build());
    }

    /** Turns the head left: a still gyroscope sample, then 100 ms at the rate for the angle. */
    private void turn(float degrees) {
        // Eleven samples: the first, at rest, starts the clock, then ten at 10 ms each span 100
        // ms. The rate is radians × 10 per second, so 90 degrees gives about 15.71 rad/s, and
        // 15.71 × 0.1 s = π/2.
        for (int i = 0; i <= 10; i++) {
            send(gyro, 0, i == 0 ? 0 : (float) Math.toRadians(degrees) * 10, 0);
        }
    }

    private void resetBroadcast() {
        // The broadcast is delivered on the main looper, hence the idle.
        app.get().sendBroadcast(new Intent("com.brisato.vr.sdk.action.reset"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame gives the pose, each eye with its Cardboard eye view, then the end; FOV changes undo. */
    @Test
    public void cardboardFrameDrawsEachEyeAndFovChangesAreUndone() throws Exception {
        BrisatoVRServiceCardboard service = start(TRACKER.ORIGIN);
        // No gyroscope samples yet, so the first frame faces front.
        assertEquals(0, frame());
        // The surface width is the full 1920; the left eye's view is shifted +0.03 and the right's
        // −0.03.
        assertEquals(List.of("changed 1920", "pre", "eye 0 0.03", "eye 1 -0.03", "fin"), calls);

        // Held by reference, so the later reads see the service's in-place changes.
        FieldOfView fov = service.mCardboardApi.getCardboardDeviceParams().getLeftEyeMaxFov();
        service.changeFov(5);
        // A change of 5 takes each side from 40 to 45 degrees.
        assertArrayEquals(new float[]{45, 45, 45, 45}, new float[]{fov.getLeft(), fov.getRight(), fov.getBottom(), fov.getTop()}, 0);
        // Slot 0 of the perspective matrix is 1/tan of the half-angle: 1/tan 45° = 1.
        assertEquals(1 / Math.tan(Math.toRadians(45)), service.leftEye.getPerspectiveMatrix()[0], 1e-4);
        service.resetFov();
        assertArrayEquals(new float[]{40, 40, 40, 40}, new float[]{fov.getLeft(), fov.getRight(), fov.getBottom(), fov.getTop()}, 0);
        // Reset restores 1/tan 40°, about 1.1918.
        assertEquals(1 / Math.tan(Math.toRadians(40)), service.leftEye.getPerspectiveMatrix()[0], 1e-4);

        // Tearing down the activity ends with the renderer's shutdown and clears this app's in-VR
        // flag.
        app.pause().stop().destroy();
        assertEquals("shutdown", calls.get(calls.size() - 1));
        assertFalse(vendor.appsInVR.get(app.get().getPackageName()));
    }

    /** After the frames that set it up, the overlay is drawn half the lens distance right of the
     * left eye's centre and left of the right eye's. */
    @Test
    @Config(shadows = Graphics.class)
    public void overlayIsMovedApartForEachEye() throws Exception {
        BrisatoVRServiceCardboard service = start(TRACKER.ORIGIN);
        view.getOverlayUI().setEnabled(true);
        // The first frames set the overlay up; drawing before them would have nothing to measure.
        frame();
        frame();
        float[] x = new float[2];
        for (int eye = 0; eye < 2; eye++) {
            // A lens distance of 0.06 should move each eye's overlay by half, 0.03.
            service.brisatoTexture2DUI.drawOverlayUI(eye, 0.06f, view.getOverlayUI().getTextureId());
            x[eye] = ReflectionHelpers.<float[]>getField(service.brisatoTexture2DUI, "mvpMatrix")[12];
        }
        assertArrayEquals(new float[]{0.03f, -0.03f}, x, 1e-6f);
    }

    /**
     * Gyroscope and accelerometer events reach the native tracker and the frame's head pose;
     * the app's sensor listener hears each sample, though the framework reuses its event object.
     */
    @Test
    public void sensorEventsMoveTheHeadPose() throws Exception {
        start(TRACKER.NVR);
        turn(90);
        assertEquals(90, frame());
        for (int i = 0; i < 60; i++) {
            // Gravity split across y and z: 9.81·cos 30° ≈ 8.50 and 9.81·sin 30° ≈ 4.905, a 30°
            // tilt. Sixty samples give the tracker time to settle on it.
            send(accel, 0, 9.81f * (float) Math.cos(Math.PI / 6), 9.81f * (float) Math.sin(Math.PI / 6));
        }
        assertEquals(90, frame());
        // The tilt shows as −30 degrees in index 0 while the yaw stays at 90.
        assertEquals(-30, Math.round(Math.toDegrees(euler[0])));

        List<Float> heard = new ArrayList<>();
        view.registerSensorEventListener(new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) { heard.add(event.values[1]); }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        });
        // One event object is sent twice, changed in between; hearing 1 then 2 after the looper
        // runs shows the first sample was not read late from the shared object.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{0, 1, 0}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        event.values[1] = 2;
        shadowOf(sensors).sendSensorEventToListeners(event);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1f, 2f), heard);
    }

    /** Lock holds the pose, lock-to-front resets and holds the front, unlock follows the tracker;
     * the reset broadcast resets unless intercepted and tells the tracker listener. */
    @Test
    public void locksAndResetChangeThePoseAsTheirStateSays() throws Exception {
        start(TRACKER.NVR);
        List<Boolean> triggers = new ArrayList<>();
        app.get().setNVRTrackerListener(triggers::add);
        turn(45);
        // Trace: turn to 45; the lock holds 45 through another 45 turn; unlock shows the tracker's
        // 90; lock-to-front shows 0 through a further turn; unlock shows 45, the tracker having
        // restarted from front.
        assertEquals(45, frame());
        view.lockTracker();
        turn(45);
        assertEquals(45, frame());
        view.unlockTracker();
        assertEquals(90, frame());
        view.lockTrackerToFront();
        turn(45);
        assertEquals(0, frame());
        view.unlockTracker();
        assertEquals(45, frame());

        // An unintercepted reset returns the pose to front.
        resetBroadcast();
        assertEquals(0, frame());
        app.get().interceptTrackerReset(true);
        turn(45);
        resetBroadcast();
        // Once intercepted, the reset leaves the 45 turn in place.
        assertEquals(45, frame());
        // The listener hears false for the handled reset and true for the intercepted one.
        assertEquals(List.of(false, true), triggers);
    }

    /** The FPS adb command turns the frame counter on, off and on again. */
    @Test
    public void fpsCommandTurnsTheCounterOnOffAndOn() throws Exception {
        BrisatoVRServiceCardboard service = start(TRACKER.ORIGIN);
        // The command is heard only from a sender holding DUMP.
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.DUMP);
        for (int on : new int[]{1, 0, 1}) {
            app.get().sendBroadcast(new Intent("com.brisato.adb.cmd").putExtra("CMD_KEY", "FPS").putExtra("CMD_VALUE", on));
            shadowOf(Looper.getMainLooper()).idle();
            // On means both the flag and the frame collector are active, off means not both.
            assertEquals(on == 1, service.isEnableFPS() && service.collection.isCollecting());
        }
        // Leaves the counter off after the last "on" pass.
        service.enableFPS(false);
    }
}

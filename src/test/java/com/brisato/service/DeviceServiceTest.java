/*
 * Drives the legacy camera, Camera2 and Pro camera services (marker, SLAM, QR scanning, recording)
 * under Robolectric with the Cameras, Camera2Hardware and SlamLayer shadows. setUp installs
 * VendorVRManager, starts MainActivity, resets SlamLayer, installs two legacy cameras, declares a
 * camera feature and registers the shared Heard listener with the event manager. tearDown removes
 * that registration and clears the service registry. Every callback from any service lands in
 * heard as a short string, and tests either compare that list exactly or wait on it with await
 * while the camera threads work.
 */
package com.brisato.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.listener.NVRCameraStatusListener;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;
import com.brisato.lib.vr.video.BrisatoVideoCapture;
import com.evvirex.larkxr_app_nolo.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import host.Camera2Hardware;
import host.Cameras;
import host.SlamLayer;
import host.VendorVRManager;

/**
 * Camera services, and the Pro services behind the licence gate (marker, SLAM, QR, record): their job
 * tests begin behind the gate by setting what preInit sets on a licensed device, available = readyToInit().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Cameras.class, Camera2Hardware.Sessions.class, Camera2Hardware.Frames.class, SlamLayer.class})
public class DeviceServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // A concurrent list, because camera callbacks arrive on other threads while await reads it
    // from the test thread.
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final Heard listener = new Heard();

    // One object implements every listener interface, so any service can take the same listener;
    // each callback appends a tag such as "busy" or "started DUAL_LEFT", and different callbacks
    // may share a tag.
    class Heard implements NVRCameraStatusListener, BrisatoEventListener, BrisatoCamera2Device.StateCallback,
            BrisatoMarkerService.IBrisatoMarkerListener, BrisatoSLAMService.IBrisatoSLAMListener,
            BrisatoBasisService.IQRCodeListener, NVRVideoCaptureListener,
            BrisatoBaseVerifyService.IServiceErrorListener {
        BrisatoCamera2Device device;
        @Override public void cameraBusy() { heard.add("busy"); }
        @Override public void cameraIdle() { heard.add("idle"); }
        /**
         * Only e_co events are accepted, and each is logged with its tag, for example "e_co 1"
         * after the async open of camera 1.
         */
        @Override public void handleEvent(BrisatoEvent event) { heard.add("e_co " + event.getTag()); }
        @Override public String[] receivedEventTypes() { return new String[] {"e_co"}; }
        /**
         * Keeps the opened Camera2 device so the Camera2 test can wait for it and then use it.
         */
        @Override public void onCameraOpened(BrisatoCamera2Device d) { device = d; }
        @Override public void onCameraClosed(BrisatoCamera2Device d) { }
        @Override public void onCameraError(BrisatoCamera2Device d, int error) { heard.add("error"); }
        @Override public void onCameraFrameRev(BrisatoCamera2Device d, ImageReader r) { heard.add("frame " + r.getWidth()); }
        @Override public void onStartSuccess() { heard.add("started"); }
        @Override public void onFailedCameraBusy() { heard.add("busy"); }
        @Override public void onFailedLibError() { heard.add("lib error"); }
        @Override public void onStartSuccess(BrisatoCamera2Device.CAMERA_ID id) { heard.add("started " + id); }
        @Override public void onFailedCameraBusy(BrisatoCamera2Device.CAMERA_ID id) { heard.add("busy"); }
        @Override public void onFailedLibError(BrisatoCamera2Device.CAMERA_ID id) { heard.add("lib error"); }
        @Override public void onQRCode(int result, String data) { heard.add(result + " " + data); }
        @Override public void onSuccess() { heard.add("recorded"); }
        @Override public void onFailed() { heard.add("failed"); }
        @Override public void onKeyStoreException() { heard.add("key store"); }
        @Override public void onServiceReady(BrisatoService.TYPE type, boolean ok) { heard.add("ready " + ok); }
        @Override public void onServerVerifyFailed() { heard.add("verify failed"); }
    }

    @Before
    public void setUp() {
        VendorVRManager.install(app);
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // SlamLayer keeps static init arguments and frame lists, so it is reset for each test.
        SlamLayer.reset();
        // Two legacy cameras, ids 0 and 1, so ids -1 and 7 are out of range.
        Cameras.install(2);
        // Declares a camera; the refusal test switches this off to probe a phone without one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        BrisatoEventManager.getInstance().registerEventListener(listener);
    }

    @After
    public void tearDown() {
        BrisatoEventManager.getInstance().unregisterEventListener(listener);
        // Clears the registry so the next test builds its services afresh.
        BrisatoService.clearBrisatoService();
    }

    /** Waits for the camera threads, moving the clock the camera status probe polls by. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each giving the camera threads 10 ms of real sleep and then 200 ms
        // of simulated clock and a main looper idle: about 5 s real and 100 s simulated before
        // giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failure message shows every tag heard so far.
        assertTrue(heard.toString(), done.getAsBoolean());
    }

    private CameraManager camera2(String... ids) {
        CameraManager manager = app.getSystemService(CameraManager.class);
        for (String id : ids) {
            // Each id gets default characteristics; these ids are what the Camera2 service counts
            // and opens.
            shadowOf(manager).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics());
        }
        return manager;
    }

    /** Idle and busy probes, sync and async opens, preview with callback, zoom and focus. */
    @Test
    public void legacyCameraOpensPreviewsZoomsAndFocuses() throws Exception {
        BrisatoCameraService service = BrisatoService.getBrisatoService(BrisatoService.TYPE.CAMERA, app);
        service.getCameraStatus(0, listener);
        // A fresh camera probes idle; after openCamera(0), the same probe reports busy.
        await(() -> heard.contains("idle"));
        BrisatoCameraDevice device = service.openCamera(0);
        service.getCameraStatus(0, listener);
        await(() -> heard.contains("busy"));
        service.openCameraAsync(1);
        // An async open reports back through an e_co event tagged with the camera id.
        await(() -> heard.contains("e_co 1"));
        assertSame(Cameras.opened(1), service.getCameraDevice(1).getCamera());

        Camera camera = device.getCamera();
        Camera.Parameters params = camera.getParameters();
        // max-zoom 10 lets the zoom of 3 set below be applied as it is.
        params.set("max-zoom", 10);
        params.setPreviewSize(640, 480);
        SurfaceTexture texture = new SurfaceTexture(0);
        device.setCameraZoom(3);
        // The zoom set before startPreview is applied together with these parameters, as getZoom
        // then shows.
        assertTrue(device.startPreview(texture, params, (data, c) -> heard.add("frame " + data.length)));
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());
        assertSame(texture, device.getSurfaceTexture());
        assertEquals(3, camera.getParameters().getZoom());
        // Five callback buffers are queued for preview frames.
        assertEquals(5, shadow.getAddedCallbackBuffers().size());
        shadow.invokePreviewCallback(shadow.getAddedCallbackBuffers().get(0));
        // The callback receives one 4:2:0 frame: 640 * 480 * 3 / 2 = 460800 bytes.
        assertTrue(heard.contains("frame " + 640 * 480 * 3 / 2));

        device.doAutoFocus();
        assertTrue(shadow.hasRequestedAutoFocus());
        // stopAutoFocus cancels the pending focus request.
        device.stopAutoFocus();
        assertFalse(shadow.hasRequestedAutoFocus());
        // Stopping the service preview releases camera 0 and also closes camera 1, which was
        // opened asynchronously above.
        service.stopPreview();
        assertTrue(shadow.isReleased());
        assertNull(Cameras.opened(1));
    }

    /** Camera2 lists the cameras, opens one, previews into a texture and forwards reader frames. */
    @Test
    public void camera2OpensPreviewsAndForwardsFrames() throws Exception {
        BrisatoCamera2Service service = BrisatoService.getBrisatoService(BrisatoService.TYPE.CAMERA2, app);
        camera2("0", "1");
        // The count comes from the ids added to the CameraManager.
        assertEquals(2, service.getCameraNum());
        service.getCameraStatus("0", listener);
        // The Camera2 probe answers synchronously, so heard already holds exactly idle without
        // waiting.
        assertEquals(List.of("idle"), heard);
        service.openSingleCamera2("0", listener);
        await(() -> listener.device != null);
        BrisatoCamera2Device device = listener.device;
        device.stopPreview();

        device.startPreview(new SurfaceTexture(0), 320, 240, ImageFormat.YUV_420_888, true);
        // The preview request is built on the camera thread and has two output targets; the image
        // reader posted to below delivers frames to onCameraFrameRev with the 320 width.
        await(() -> device.mPreviewRequest != null);
        assertEquals(2, device.mPreviewRequest.getTargets().size());
        Camera2Hardware.Frames.post(device.getImageReader());
        await(() -> heard.contains("frame 320"));
        service.stopPreview();
    }

    /** Unknown ids, and a phone without a camera, are refused as the services check, once each. */
    @Test
    public void unknownCamerasAreRefused() throws Exception {
        BrisatoCameraService service = BrisatoService.getBrisatoService(BrisatoService.TYPE.CAMERA, app);
        // Synchronous opens of out-of-range ids return null and post no event, as the exact list
        // at the end shows.
        assertNull(service.openCamera(-1));
        assertNull(service.openCamera(7));
        // Each refused async open posts one e_co event, tagged -1 and then -2.
        service.openCameraAsync(-1);
        service.openCameraAsync(7);
        await(() -> heard.contains("e_co -2"));
        BrisatoCamera2Service camera2 = BrisatoService.getBrisatoService(BrisatoService.TYPE.CAMERA2, app);
        // An unknown Camera2 id probes busy, and once the camera feature is removed, both the
        // Camera2 and the legacy probes report busy too.
        camera2.getCameraStatus("7", listener);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        camera2.getCameraStatus("0", listener);
        service.getCameraStatus(0, listener);
        assertEquals(List.of("e_co -1", "e_co -2", "busy", "busy", "busy"), heard);
    }

    /** Marker start opens the meta-data camera, feeds its frames to the SLAM layer and returns its matrices. */
    @Test
    public void markerFeedsPreviewFramesToTheSlamLayer() throws Exception {
        // Meta-data BRISATO_SLAM_CAMERA_ID set to 1 makes the marker open camera 1 instead of 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("BRISATO_SLAM_CAMERA_ID", "1");
        BrisatoMarkerProService marker = BrisatoService.getBrisatoService(BrisatoService.TYPE.MARKER, app);
        marker.available = marker.readyToInit();
        marker.setBrisatoMarkerListener(listener);
        marker.startMarkerRecognize();
        await(() -> heard.contains("started"));
        // The SLAM layer is set up at 640 by 480 with the chosen camera id 1 as its third
        // argument; without the meta-data it is 0.
        assertArrayEquals(new int[] {640, 480, 1}, SlamLayer.init);

        ShadowCamera camera = shadowOf(Cameras.opened(1));
        byte[] frame = {1, 2, 3};
        // Raw preview bytes reach the SLAM layer unchanged.
        camera.invokePreviewCallback(frame);
        assertArrayEquals(frame, SlamLayer.frames.get(0));
        // Index 14 is the z translation of a column-major 4 by 4 matrix, read back from the SLAM
        // layer.
        assertEquals(-2f, marker.getMarkerViewMatrix()[14], 0);
        assertArrayEquals(SlamLayer.getProjectionMatrix(0), marker.getProjection(), 0);

        marker.doAutoFocus();
        marker.stopAutoFocus();
        // After stopAutoFocus, no focus request is pending.
        assertFalse(camera.hasRequestedAutoFocus());
        marker.stopMarkerRecognize();
        // Stopping releases the camera and leaves an empty projection array.
        assertTrue(camera.isReleased());
        assertEquals(0, marker.getProjection().length);
    }

    // Builds a plane from the given bytes with a row stride of 4, matching the 4-pixel-wide image
    // below, and with the given pixel stride.
    private static Image.Plane plane(int pixelStride, int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length);
        for (int v : values) {
            buffer.put((byte) v);
        }
        return new Image.Plane() {
            @Override public int getRowStride() { return 4; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /** Dual-camera SLAM opens both cameras and hands each one's YUV_420_888 frames on as NV21. */
    @Test
    public void dualCameraSlamHandsNv21FramesOn() throws Exception {
        camera2("1", "2");
        BrisatoSLAMProService slam = BrisatoService.getBrisatoService(BrisatoService.TYPE.SLAM, app);
        slam.available = slam.readyToInit();
        slam.setBrisatoSLAMListener(listener);
        slam.start();
        // Both dual cameras report started, and only those two tags arrive.
        await(() -> heard.size() == 2);
        assertTrue(heard.containsAll(List.of("started DUAL_LEFT", "started DUAL_RIGHT")));
        assertArrayEquals(new int[] {640, 480, ImageFormat.NV21, 2}, SlamLayer.init);

        // A 4 by 2 image: Y holds 0 to 7 at pixel stride 1, and the U plane (20, 21) and V plane
        // (30, 31) each hold two samples at pixel stride 2, with padding zeros between them.
        Image.Plane[] planes = {plane(1, 0, 1, 2, 3, 4, 5, 6, 7), plane(2, 20, 0, 21, 0), plane(2, 30, 0, 31, 0)};
        Camera2Hardware.Frames.frame = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return 4; }
            @Override public int getHeight() { return 2; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
        // The same frame is posted to each camera's reader, so both converted outputs match.
        Camera2Hardware.Frames.post(slam.cameraService.getCamera2Device(0).getImageReader());
        Camera2Hardware.Frames.post(slam.cameraService.getCamera2Device(1).getImageReader());
        await(() -> SlamLayer.dualFrames.size() == 2);
        // NV21 is the Y bytes followed by interleaved V then U samples: 30, 20, 31, 21.
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 30, 20, 31, 21};
        assertArrayEquals(nv21, SlamLayer.dualFrames.get(0));
        assertArrayEquals(nv21, SlamLayer.dualFrames.get(1));
        // getProjection(1) answers for the second camera with the SLAM layer's matrix 1.
        assertArrayEquals(SlamLayer.getProjectionMatrix(1), slam.getProjection(1), 0);
        slam.stop();
    }

    /** scanQR decodes a preview frame of a QR code and reports SUCC with its text; a frame with no code, FAIL. */
    @Test
    public void scanQRReportsTheCodeAndFailedFrames() throws Exception {
        BrisatoBasisProService basis = BrisatoService.getBrisatoService(BrisatoService.TYPE.BASIS, app);
        basis.available = basis.readyToInit();
        basis.registerIQRCodeListener(listener);
        // Sets the preview frame size, so one frame is 320 * 240 * 3 / 2 = 115200 bytes.
        basis.setScanQRPreviewSize(320, 240);
        basis.scanQR(new SurfaceTexture(0), 0);

        byte[] frame = new byte[320 * 240 * 3 / 2];
        // An all-white frame holds no code and must report FAIL with no text after the space.
        Arrays.fill(frame, (byte) 255);
        ShadowCamera camera = shadowOf(Cameras.opened(0));
        // A clone is sent because decoding runs off the test thread while this array is
        // overwritten with the code below.
        camera.invokePreviewCallback(frame.clone());
        await(() -> heard.contains(BrisatoBasisService.FAIL + " "));
        BitMatrix code = new QRCodeWriter().encode("brisato qr", BarcodeFormat.QR_CODE, 320, 240);
        // Writes the code into the luminance plane row by row: index i is pixel (i % 320, i /
        // 320), with dark modules 0 and light ones 255; the chroma bytes stay 255.
        for (int i = 0; i < 320 * 240; i++) {
            frame[i] = code.get(i % 320, i / 320) ? 0 : (byte) 255;
        }
        camera.invokePreviewCallback(frame);
        await(() -> heard.contains(BrisatoBasisService.SUCC + " brisato qr"));
        // destroy releases the scanning camera.
        basis.destroy();
        assertTrue(camera.isReleased());
    }

    /** Short of the gate the record service refuses; behind it, BrisatoVideoCapture refuses without the plugin. */
    @Test
    public void recordGoesThroughVideoCaptureAndNeedsThePlugin() {
        // Resets the capture singleton so state from earlier tests cannot reach the checks made on
        // it.
        BrisatoVideoCapture.clear();
        BrisatoVideoCapture capture = BrisatoVideoCapture.getInstance();
        BrisatoRecordService record = BrisatoService.getBrisatoService(BrisatoService.TYPE.VIDEO_CAPTURE, app);
        String png = app.getExternalFilesDir(null) + "/a.png";
        // Short of the gate, startCapture reports failed to the listener, while startScreenShot
        // has no listener, so heard holds one entry and no file path is set.
        record.startCapture(listener, png + ".mp4", 3, 30, false);
        record.startScreenShot(png);
        assertEquals(List.of("failed"), heard);
        assertNull(capture.getFilePath());

        // Opens the gate the way preInit does on a licensed device, and marks the service as
        // connected.
        record.available = record.readyToInit();
        record.serviceConnected = true;
        record.startCapture(listener, png + ".mp4", 3, 30, false);
        assertTrue(capture.isScreenShotWithCameraBg());
        // The screenshot reaches the capture with its camera choice; refused, it leaves none pending.
        record.startScreenShot(png);
        assertFalse(capture.isScreenShotWithCameraBg());
        assertNull(capture.getFilePath());
        assertFalse(capture.isStartCaptured());
        // The second failed comes from the startCapture made behind the gate.
        assertEquals(List.of("failed", "failed"), heard);
    }

    /** The gate: without a Pro key store each Pro service stays off and says so; a verify success without the plugin keeps it off. */
    @Test
    public void proServicesStayOffWithoutTheLicence() {
        for (BrisatoService.TYPE type : new BrisatoService.TYPE[] {BrisatoService.TYPE.MARKER,
                BrisatoService.TYPE.SLAM, BrisatoService.TYPE.BASIS, BrisatoService.TYPE.VIDEO_CAPTURE}) {
            // Cleared for each type, so every service's messages are checked on their own.
            heard.clear();
            BrisatoBaseVerifyService service = BrisatoService.getBrisatoService(type, app);
            // Each type resolves to a Pro class.
            assertTrue(service.getClass().getSimpleName().endsWith("ProService"));
            service.setServiceErrorListener(listener);
            // The exact list shows that the verify result brings no ready callback, only key
            // store.
            service.verifyResult(0);
            assertFalse(service.isServiceAvailable());
            assertEquals(List.of("key store"), heard);
        }
    }

    /** A zoom past the camera's maximum takes the maximum; with no listed best size the camera's own stays. */
    @Test
    public void legacyCameraKeepsZoomAndBestSizeToWhatItSupports() {
        BrisatoCameraService service = BrisatoService.getBrisatoService(BrisatoService.TYPE.CAMERA, app);
        BrisatoCameraDevice device = service.openCamera(0);
        // With max-zoom 10, the requested 20 is held to 10.
        device.getCamera().getParameters().set("max-zoom", 10);
        device.setCameraZoom(20);
        assertTrue(device.startPreviewWithBestSize(new SurfaceTexture(0)));
        Camera.Parameters params = device.getCamera().getParameters();
        assertEquals(10, params.getZoom());
        assertEquals("640x480", params.get("preview-size"));
        service.stopPreview();
    }

    /** Marker start on a camera listing no size near the preferred one keeps its size; zoom stays in range. */
    @Test
    public void markerStartsOnACameraWithoutThePreferredSize() throws Exception {
        BrisatoMarkerProService marker = BrisatoService.getBrisatoService(BrisatoService.TYPE.MARKER, app);
        marker.available = marker.readyToInit();
        marker.setBrisatoMarkerListener(listener);
        marker.setPreviewSize(1280, 720);
        marker.setCameraZoom(5);
        marker.startMarkerRecognize();
        await(() -> heard.contains("started"));
        // The 1280 by 720 request is not used: the layer is set up at 640 by 480 on camera 0, the
        // default when no meta-data is set.
        assertArrayEquals(new int[] {640, 480, 0}, SlamLayer.init);
        assertEquals(0, Cameras.opened(0).getParameters().getZoom());
        marker.stopMarkerRecognize();
    }

    /** A second scanQR destroys the first scene, so the new one gets the camera. */
    @Test
    public void scanQRAgainReleasesTheFirstScene() {
        BrisatoBasisProService basis = BrisatoService.getBrisatoService(BrisatoService.TYPE.BASIS, app);
        basis.available = basis.readyToInit();
        basis.scanQR(new SurfaceTexture(0), 0);
        Camera first = Cameras.opened(0);
        basis.scanQR(new SurfaceTexture(0), 0);
        // The first camera is released, and a new camera is open on id 0.
        assertTrue(shadowOf(first).isReleased());
        assertTrue(Cameras.opened(0) != null);
        basis.destroy();
    }

    /** A Camera2 status probe may have no listener. */
    @Test
    public void camera2StatusProbeTakesNoListener() {
        BrisatoCamera2Service service = BrisatoService.getBrisatoService(BrisatoService.TYPE.CAMERA2, app);
        camera2("0");
        // A null listener is accepted: no exception is thrown and no event reaches heard.
        service.getCameraStatus("0", null);
        assertTrue(heard.isEmpty());
    }
}

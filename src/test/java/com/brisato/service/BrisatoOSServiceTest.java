/*
 * Tests BrisatoOSService against VendorVRManager, whose maps (parameters, floatParameters and the
 * renderParams slots) and version fields record what the service writes and supply what it reads.
 * Host services installed before the OS service is obtained (server API, sleep, virtual mouse) get
 * bound by it, and their ready callbacks arrive only when the main looper runs, so the tests idle
 * before reading them. Brightness polling and the battery receiver last until
 * BrisatoService.clearBrisatoService or destroy, which the tests use to show that each one stops.
 */
package com.brisato.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.brisato.api.ThemeApiData;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.service.BrisatoOSService.DISPLAY_MODE;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.ServerApiService;
import host.SysSleepService;
import host.VendorVRManager;
import host.VirtualMouseService;

@RunWith(RobolectricTestRunner.class)
public class BrisatoOSServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VendorVRManager os;

    @Before
    public void setUp() {
        BrisatoVR.clearBeforeInit();
        // A new VendorVRManager in each test, installed after clearing BrisatoVR, keeps values set
        // in one test out of the next.
        os = VendorVRManager.install(app);
    }

    /**
     * The context decides what the service can start things from: an activity in the task test,
     * the application everywhere else.
     */
    private static BrisatoOSService service(Context context) {
        return BrisatoService.getBrisatoService(BrisatoService.TYPE.OS, context);
    }

    /**
     * idleFor moves the looper clock forward by ms and runs whatever falls due, which is what
     * drives the 100 ms brightness poll.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Brightness, display mode, key remap, system render and device strings go through the vendor OS. */
    @Test
    public void settingsGoThroughTheVendorOS() {
        BrisatoOSService s = service(app);
        s.setBrightnessValue(5);
        // The second value, 9, leaves the stored brightness at 5, and only 5 reaches the vendor
        // OS, as a string.
        s.setBrightnessValue(9);
        assertEquals(5, s.getBrightnessValue());
        assertEquals("5", os.parameters.get("brightness"));
        os.floatParameters.put("brightness_range", new float[]{1, 8.9f});
        // The float range is cut to ints: 1 stays 1 and 8.9 becomes 8 rather than 9, so rounding
        // would fail this check.
        assertArrayEquals(new int[]{1, 8}, s.getBrightnessRange());

        s.setDisplayMode(DISPLAY_MODE.MODE_2D);
        assertEquals(DISPLAY_MODE.MODE_2D, s.getDisplayMode());
        // The int overload maps 1 to MODE_3D.
        s.setDisplayMode(1);
        assertEquals(DISPLAY_MODE.MODE_3D, s.getDisplayMode());

        os.parameters.put("brisato_keycode_96", "23");
        // A key with a brisato_keycode_ entry maps to that entry's value; a key without one, such
        // as 97, comes back unchanged.
        assertEquals(23, s.getBrisatoKeyEvent(96));
        assertEquals(97, s.getBrisatoKeyEvent(97));

        s.setSysRenderSkyBoxLightOn(new String[]{"sky.png"});
        s.setSysRenderSize(2, 1);
        s.setSysRenderTouchPosition(0.5f, 0.25f);
        // Each render setting lands in its own slot: the strings in slot 1, the size in float slot
        // 3, and int slot 5 holds 0 until resetSysRenderConfig sets it to 1.
        assertArrayEquals(new String[]{"sky.png"}, os.renderParamsStr.get(1));
        assertArrayEquals(new float[]{2, 1}, os.renderParamsF.get(3), 0);
        assertArrayEquals(new float[]{0.5f, 0.25f}, s.getSysRenderTouchPosition(), 0);
        assertArrayEquals(new int[]{0}, os.renderParamsI.get(5));
        s.resetSysRenderConfig();
        assertArrayEquals(new int[]{1}, os.renderParamsI.get(5));

        os.parameters.put("brisato_model", "HX-1");
        os.osVersion = "2.1";
        assertEquals("HX-1", s.getModel());
        assertEquals("2.1", s.getOSVersion());
    }

    /** An OS service older than code 4 refuses the display mode unless an MR channel reports it. */
    @Test
    public void oldOSServiceRefusesTheDisplayMode() {
        // Version code 3 is below 4, so the display mode is refused and the brightness range reads
        // as 0 to 0.
        os.serviceVersion = "3";
        BrisatoOSService s = service(app);
        try {
            s.getDisplayMode();
            fail();
        } catch (UnsupportBrisatoServiceException expected) {
        }
        assertArrayEquals(new int[]{0, 0}, s.getBrightnessRange());
        // With the channel code MR-2, the old service answers from stereo_mode, where "1" gives
        // MODE_3D.
        os.channelCode = "MR-2";
        os.parameters.put("stereo_mode", "1");
        assertEquals(DISPLAY_MODE.MODE_3D, s.getDisplayMode());
    }

    /** The brightness listener hears each change, polled every 100 ms, until the services are cleared. */
    @Test
    public void brightnessChangesArePolled() {
        BrisatoOSService s = service(app);
        List<Integer> seen = new ArrayList<>();
        s.registerBrightnessChangeListener(seen::add);
        // Each 100 ms idle is one poll, so the change to 3 is heard, then the change to 6.
        os.parameters.put("brightness", "3");
        idle(100);
        os.parameters.put("brightness", "6");
        idle(100);
        // Clearing the services stops the polling, so the change to 2 goes unheard even after 300
        // ms, three poll periods.
        BrisatoService.clearBrisatoService();
        os.parameters.put("brightness", "2");
        idle(300);
        assertEquals(List.of(3, 6), seen);
    }

    /** The battery listener gets the level of a battery-changed broadcast; stopping the service drops the receiver. */
    @Test
    public void batteryLevelReachesItsListener() {
        List<Double> levels = new ArrayList<>();
        service(app).registerPowerChangeListener(levels::add);
        // The listener gets level divided by scale: 45 / 100 = 0.45.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        idle(0);
        // Clearing drops the receiver, so the second broadcast, with level 44, is not heard.
        BrisatoService.clearBrisatoService();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 44).putExtra("scale", 100));
        idle(0);
        assertEquals(List.of(0.45), levels);
    }

    /** An app and a file-selection task start from the VR activity; the selection comes back through its result. */
    @Test
    public void appsAndTasksStartAndSelectionComesBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        ShadowActivity shadow = shadowOf(activity);
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        // The game needs an activity with a MAIN and LAUNCHER filter, so that a launch by package
        // name finds a component to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        BrisatoOSService s = service(activity);

        assertTrue(s.launchAppByPkgName("com.example.game"));
        assertEquals(game, shadow.getNextStartedActivity().getComponent());

        BrisatoSelectionTask pick = new BrisatoSelectionTask(BrisatoSelectionTask.TASK_SELECTION_ACTION_FILE);
        List<BrisatoSelectionTask> results = new ArrayList<>();
        pick.setCallback(results::add);
        // The task is started for a result from the activity, with FILE_ACTION_NAME as its action.
        assertTrue(s.startBrisatoTask(pick));
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BrisatoSelectionTask.FILE_ACTION_NAME, request.getAction());
        Intent data = new Intent().putExtra(BrisatoSelectionTask.FILE_KEY_SELECTION_RESULT, "/sdcard/a.mp4");
        // The same result is delivered twice, but the callback fires only once across the two
        // deliveries.
        shadow.receiveResult(request, Activity.RESULT_OK, data);
        shadow.receiveResult(request, Activity.RESULT_OK, data);
        assertEquals(List.of(pick), results);
        assertEquals(BrisatoSelectionTask.SELECTION_RESULT.OK, pick.getResultCode());
        // RESULT_OK becomes SELECTION_RESULT.OK, and the selected path is kept under the key
        // "Path" in the result values.
        assertEquals("/sdcard/a.mp4", pick.getResultValue().get("Path"));
    }

    /** The server API, sleep API and virtual mouse answer through the services the OS binds. */
    @Test
    public void boundDeviceServicesAnswer() {
        ServerApiService server = ServerApiService.install(app);
        server.currentLang = "en";
        server.langs.addAll(List.of("en", "zh"));
        server.timezone = "Asia/Shanghai";
        server.deviceName = "HMD-1";
        ThemeApiData theme = new ThemeApiData("Dark", "com.example.dark", "/themes/dark");
        server.themes.add(theme);
        SysSleepService.install(app).sleepTime = 300;
        VirtualMouseService mouse = VirtualMouseService.install(app);
        // The OS service is obtained only after all three host services are installed, so each
        // bind finds its service.
        BrisatoOSService s = service(app);

        List<String> ready = new ArrayList<>();
        s.addServerApiReadyListener(ok -> ready.add("server " + ok));
        s.addSysSleepApiReadyListener(ok -> ready.add("sleep " + ok));
        s.registerVirtualMouseManagerService(ok -> ready.add("mouse " + ok));
        // One idle runs all three binds, and the ready callbacks arrive in the order the listeners
        // were added.
        idle(0);
        assertEquals(List.of("server true", "sleep true", "mouse true"), ready);
        assertEquals("en", s.getCurrentLanguage());
        assertEquals(List.of("en", "zh"), s.getLanguageList());
        assertEquals("Asia/Shanghai", s.getCurrentTimezone());
        assertEquals("HMD-1", s.getDeviceName());
        // The theme list holds the very object the server was given, not just an equal one.
        assertSame(theme, s.getThemeList().get(0));
        assertEquals(300, s.getSysSleepTime());

        assertTrue(s.getVirtualMouseManager().isServiceEnable());
        // Enabling puts the pointer at the screen centre: half the width and half the height in
        // pixels, with integer division.
        assertTrue(s.setEnableVirtualMouse(true));
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        assertTrue(mouse.active);
        assertEquals(screen.widthPixels / 2, mouse.x);
        assertEquals(screen.heightPixels / 2, mouse.y);
        s.setEnableVirtualMouse(false);
        assertFalse(mouse.active);
    }

    /** Without an activity to return a result to, a file selection is not reported as started. */
    @Test
    public void selectionWithoutAnActivityIsRefused() {
        // With the application as context, there is no activity to receive the result, so
        // startBrisatoTask returns false.
        assertFalse(service(app).startBrisatoTask(new BrisatoSelectionTask(BrisatoSelectionTask.TASK_SELECTION_ACTION_FILE)));
    }

    /** Battery listeners registered before destroy hear nothing after it. */
    @Test
    public void destroyDropsTheBatteryListeners() {
        BrisatoOSService s = service(app);
        List<Double> levels = new ArrayList<>();
        s.registerPowerChangeListener(levels::add);
        s.destroy();
        // Registering a new listener after destroy does not bring back the one that was dropped.
        s.registerPowerChangeListener(level -> { });
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        idle(0);
        assertEquals(List.of(), levels);
    }

    /** An unregistered virtual mouse takes no calls and can be registered again. */
    @Test
    public void virtualMouseRegistersAgainAfterUnregistering() {
        VirtualMouseService mouse = VirtualMouseService.install(app);
        BrisatoOSService s = service(app);
        s.registerVirtualMouseManagerService(ok -> { });
        idle(0);
        // After unregistering, setEnableVirtualMouse returns false and the host mouse stays
        // inactive.
        s.unRegisterVirtaulMouseManagerService();
        assertFalse(s.setEnableVirtualMouse(true));
        assertFalse(mouse.active);
        // Registering again binds anew, and after an idle the mouse can be enabled once more.
        s.registerVirtualMouseManagerService(ok -> { });
        idle(0);
        assertTrue(s.setEnableVirtualMouse(true));
        assertTrue(mouse.active);
    }
}

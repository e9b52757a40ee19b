/*
 * Feeds native-layer notifications into the NVRInteractionManager singleton and checks what the
 * app's listeners hear and what state the manager reports. The Controllers shadow supplies the
 * device list and pose arrays that the manager reads. setUp resets BrisatoVR, seeds one connected
 * left controller and then installs listeners that append text to heard.
 */
package com.brisato.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisato.api.ControllerConfig;
import com.brisato.interaction.NVRAction.NACTION_CONNECT_STATE;
import com.brisato.interaction.NVRAction.NACTION_HAND_TYPE;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import host.Controllers;
import host.NativeCore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Controllers.class)
public class NVRInteractionManagerTest {
    private final List<String> heard = new ArrayList<>();
    private NVRInteractionManager manager;
    private BrisatoVRService service;

    @Before
    public void setUp() {
        BrisatoVR.clearBeforeInit();
        Controllers.devices.clear();
        // Seeded before the listeners are set, so installing the device listener reports this
        // controller as CONNECT HAND_LEFT.
        Controllers.devices.add(new NVRActionDevice("left", 1, NACTION_CONNECT_STATE.CONNECT.ordinal(),
                NACTION_HAND_TYPE.HAND_LEFT.ordinal(), 0, 1));
        service = BrisatoVR.getBrisatoVRService(RuntimeEnvironment.getApplication());
        manager = NVRInteractionManager.getInstance();
        manager.setCKeyListener(new com.brisato.interaction.listener.NVRCKeyListener() {
            @Override public void onCKeyDown(int keyCode, NVRCKeyEvent e) { heard.add("down " + keyCode); }
            @Override public void onCKeyUp(int keyCode, NVRCKeyEvent e) { heard.add("up " + keyCode); }
        });
        manager.setCTouchListener(e -> heard.add("touch " + e.getAction()));
        manager.setControllerPoseListener((arm, quat) -> heard.add("pose " + arm[0]));
        manager.setOnDeviceListener((state, hand, mac) -> heard.add(state + " " + hand));
    }

    /** Events from the native layer reach the app's listeners; removed listeners hear nothing. */
    @Test
    public void nativeEventsReachTheListeners() {
        assertTrue(manager.isInteractionSDKEnabled());
        // Drops the CONNECT HAND_LEFT report made when the device listener was installed.
        heard.clear();
        manager.notifyControllerKeyEvent(96, 0, NACTION_HAND_TYPE.HAND_LEFT.ordinal());
        manager.notifyControllerKeyEvent(96, 1, NACTION_HAND_TYPE.HAND_LEFT.ordinal());
        // Actions 0 and 1 give down and up, and action 2 produces no record in the expected list.
        manager.notifyControllerKeyEvent(96, 2, NACTION_HAND_TYPE.HAND_LEFT.ordinal());
        // The touch is recorded even though the only seeded controller is the left one.
        manager.notifyControllerTouchEvent(2, NACTION_HAND_TYPE.HAND_RIGHT.ordinal(), 0.5f, 0.5f);
        manager.notifyControllerPoseData(new float[]{1f, 0f, 0f}, new float[]{0f, 0f, 0f, 1f});
        // The core's device list changes before it reports the change.
        Controllers.devices.set(0, new NVRActionDevice("right", 2, NACTION_CONNECT_STATE.CONNECT.ordinal(),
                NACTION_HAND_TYPE.HAND_RIGHT.ordinal(), 0, 1));
        manager.notifyDeviceEvent(NACTION_CONNECT_STATE.CONNECT.ordinal(), NACTION_HAND_TYPE.HAND_RIGHT.ordinal(), 7);
        manager.notifyDeviceEvent(NACTION_CONNECT_STATE.DISCONNECT.ordinal(), NACTION_HAND_TYPE.HAND_LEFT.ordinal(), 7);
        // Device events are recorded by state and hand name, and after the right connect and left
        // disconnect the manager's connection state follows them.
        assertEquals(List.of("down 96", "up 96", "touch 2", "pose 1.0", "CONNECT HAND_RIGHT", "DISCONNECT HAND_LEFT"), heard);
        assertTrue(manager.isRightHandConnected());
        assertFalse(manager.isLeftHandConnected());

        manager.setCKeyListener(null);
        manager.setCTouchListener(null);
        // With the key and touch listeners removed, the manager reports no need to check
        // controller events, even though the pose and device listeners remain.
        assertFalse(manager.isNeedCheckControllerEvent());
        manager.notifyControllerKeyEvent(96, 0, NACTION_HAND_TYPE.HAND_LEFT.ordinal());
        // Still six records, because the key event sent after removal was not delivered.
        assertEquals(6, heard.size());
    }

    /** A new device listener hears the devices already connected; pose reads back per hand. */
    @Test
    public void stateAndPoseReadBackPerController() {
        assertTrue(heard.contains("CONNECT HAND_LEFT"));
        assertTrue(manager.isLeftHandConnected());
        // Only the left controller was seeded, so the right one reads as DISCONNECT.
        assertEquals(NACTION_CONNECT_STATE.DISCONNECT, manager.getConnectState(NACTION_HAND_TYPE.HAND_RIGHT));
        Controllers.poses[NACTION_HAND_TYPE.HAND_RIGHT.ordinal()][6] = 0.5f;
        // Pose arrays are indexed by hand ordinal, so changing entry 6 of the right one leaves the
        // left one at 0.
        assertEquals(0.5f, manager.getControllerRotPos(NACTION_HAND_TYPE.HAND_RIGHT)[6], 0f);
        assertEquals(0f, manager.getControllerRotPos(NACTION_HAND_TYPE.HAND_LEFT)[6], 0f);
    }

    /** Two touches alike but for their time are two events; a touch equals its bundled copy. */
    @Test
    public void touchEventsAtOtherTimesDiffer() {
        NVRCTouchEvent touch = new NVRCTouchEvent(NVRCTouchEvent.ACTION_MOVE, 0.5f, 0.5f, 1000L, 0, NVRCTouchEvent.NOLO_RIGHT);
        NVRCTouchEvent copy = new NVRCTouchEvent(touch.getBundle());
        // A touch rebuilt from its bundle equals the original and has the same hash.
        assertEquals(touch, copy);
        assertEquals(touch.hashCode(), copy.hashCode());
        copy.setEventTime(1016L);
        // Moving the time 16 ms makes the events unequal, so the time is part of equality.
        assertNotEquals(touch, copy);
    }

    /** Battery per controller (none for the head), hand mode and the model config. */
    @Test
    public void batteryAndModelConfigComeFromTheCore() {
        // Values set under keys 92 and 93 read back as the left and right battery levels; the head
        // has no battery level and reads 0.
        service.setIntKeyValue(92, 80);
        service.setIntKeyValue(93, 40);
        assertEquals(80, manager.getControllerBatteryLevel(NACTION_HAND_TYPE.HAND_LEFT));
        assertEquals(40, manager.getControllerBatteryLevel(NACTION_HAND_TYPE.HAND_RIGHT));
        assertEquals(0, manager.getControllerBatteryLevel(NACTION_HAND_TYPE.HEAD));

        // No model config is returned before key 108 is set to 1.
        assertNull(manager.getControllerModelConfig(ControllerConfig.CONFIG_TYPE_UNITY));
        service.setIntKeyValue(108, 1);
        // The NativeCore shadow behind the service stores the string under key 110, and the Unity
        // config returns it as its data.
        NativeCore core = Shadow.extract(service);
        core.putString(110, "unity-model");
        ControllerConfig config = manager.getControllerModelConfig(ControllerConfig.CONFIG_TYPE_UNITY);
        assertEquals("unity-model", config.data);
        // Only the Unity config type is filled, so the studio type stays null.
        assertNull(manager.getControllerModelConfig(ControllerConfig.CONFIG_TYPE_STUDIO));
    }
}

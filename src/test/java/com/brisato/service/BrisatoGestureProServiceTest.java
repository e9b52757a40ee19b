/*
 * Tests BrisatoGestureProService and the ralvaren GestureServiceImpl against
 * host.GestureDeviceService, which takes enable calls and emits gestures and hovers. Events travel
 * from the device to the service, which posts them to the main thread and hands each one to the
 * registered ControlManager listeners in registration order. ControlManager keeps what it hears in
 * heard; once the first listener's consume is set, the event stops there and the later listener
 * does not get it. Each test starts from a cleared BrisatoVR.
 */
package com.brisato.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brisato.lib.vr.BrisatoVR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.GestureDeviceService;
import ralvaren.gesture.sdk.Gesture;
import ralvaren.gesture.sdk.GestureEvent2;
import ralvaren.gesture.sdk.GestureService;
import ralvaren.gesture.sdk.GestureServiceImpl;
import ralvaren.gesture.sdk.HoverEvent;
import x.core.manager.ControlManager;

@RunWith(RobolectricTestRunner.class)
public class BrisatoGestureProServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BrisatoGestureProService service;

    @Before
    public void setUp() {
        // Clears the state an earlier test left in BrisatoVR before any service is obtained.
        BrisatoVR.clearBeforeInit();
    }

    private void start() {
        // Gets the service, checks that it is not yet available, then calls readyToInit and idles
        // so the bind to any installed device service can complete.
        service = BrisatoService.getBrisatoService(BrisatoService.TYPE.GESTURE, context);
        assertFalse(service.isServiceAvailable());
        service.readyToInit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gate refuses; behind it events reach the app on the main thread, the privileged listener first. */
    @Test
    public void eventsReachTheAppOnTheMainThread() throws Exception {
        GestureDeviceService device = GestureDeviceService.install(context);
        start();
        assertTrue(service.isEnable());
        service.setEnableGesture(false);
        // setEnableGesture reaches the device at once, with no idle needed.
        assertFalse(device.enabled);
        service.setEnableGesture(true);
        assertTrue(device.enabled);

        // manager is a plain ControlManager and app is an anonymous subclass, registered in that
        // order, so manager hears each event first.
        ControlManager manager = new ControlManager();
        ControlManager app = new ControlManager() { };
        service.registerBrisatoGestureListener(manager);
        service.registerBrisatoGestureListener(app);
        device.gesture(2, GestureEvent2.GESTURE_THUMBS_UP, 1234L);
        device.hover(2, 1, 320, 240, 1240L);
        // Nothing is delivered until the main looper runs, so no event reaches the app during the
        // device's own call.
        assertTrue(app.heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> events = List.of(new GestureEvent2(2, GestureEvent2.GESTURE_THUMBS_UP, 1234L),
                new HoverEvent(2, 1, 320, 240, 1240L));
        assertEquals(events, app.heard);
        // A hover that differs only in its timestamp is not equal, so the equality check above
        // compares times too.
        assertNotEquals(new HoverEvent(2, 1, 320, 240, 1241L), app.heard.get(1));

        manager.consume = true;
        device.gesture(2, GestureEvent2.GESTURE_LEFT, 1300L);
        shadowOf(Looper.getMainLooper()).idle();
        // manager has heard the two earlier events plus this one, 2 + 1 = 3, while app's list is
        // unchanged: a consumed event stops at manager.
        assertEquals(3, manager.heard.size());
        assertEquals(events, app.heard);
    }

    /** A start while the first bind is pending binds again; the app's listener hears ready and events. */
    @Test
    public void secondStartBindsAgain() throws Exception {
        GestureDeviceService device = GestureDeviceService.install(context);
        List<Object> heard = new ArrayList<>();
        GestureServiceImpl gesture = Gesture.getGestureService(context);
        gesture.setGestureListener(new GestureService.OnGestureListener() {
            @Override public void onServiceReady(boolean success) { heard.add(success); }
            @Override public void onGestureEvent(GestureEvent2 event) { heard.add(event); }
            @Override public void onHoverEvent(HoverEvent event) { heard.add(event); }
        });
        gesture.onStart();
        // Called again before the looper idles, while the first bind is still pending.
        gesture.onStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gesture.isServiceEnable());
        device.gesture(2, GestureEvent2.GESTURE_LEFT, 1300L);
        shadowOf(Looper.getMainLooper()).idle();
        // The host also connects the dropped bind, so each may be heard twice.
        assertTrue(heard.contains(true) && heard.contains(new GestureEvent2(2, GestureEvent2.GESTURE_LEFT, 1300L)));
    }

    /** With no gesture service installed the service reports not enabled. */
    @Test
    public void noGestureServiceMeansNotEnabled() {
        start();
        // No device service is installed in this test, so the bind finds nothing to enable.
        assertFalse(service.isEnable());
    }

    /** A listener may unregister itself inside its callback; the next listener still hears the event. */
    @Test
    public void listenerLeavesFromItsOwnCallback() {
        start();
        ControlManager leaves = new ControlManager() {
            @Override public boolean onGestureEvent(GestureEvent2 event) {
                // Removing itself during dispatch must not skip stays or break delivery to it.
                service.unregisterBrisatoGestureListener(this);
                return super.onGestureEvent(event);
            }
        };
        ControlManager stays = new ControlManager() { };
        service.registerBrisatoGestureListener(leaves);
        service.registerBrisatoGestureListener(stays);
        GestureEvent2 event = new GestureEvent2(2, GestureEvent2.GESTURE_LEFT, 1L);
        // These calls go straight to the service, so the events arrive without any idle: the first
        // reaches both listeners, the second reaches only stays.
        service.onGestureEvent(event);
        service.onGestureEvent(event);
        assertEquals(List.of(event), leaves.heard);
        assertEquals(List.of(event, event), stays.heard);
    }
}

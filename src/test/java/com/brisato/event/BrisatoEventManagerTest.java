/*
 * Drives the BrisatoEventManager singleton with events in each thread mode and checks which
 * listener heard which event on which thread. Each listener records listenerType:eventType@thread,
 * so one list shows both routing and threading.
 */
package com.brisato.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrisatoEventManagerTest {
    /**
     * The bus is a process-wide singleton, so tearDown must unregister both listeners or they
     * would still hear events in later tests.
     */
    private final BrisatoEventManager bus = BrisatoEventManager.getInstance();
    /**
     * A copy-on-write list, because ASYNC delivery adds to it from another thread while the test
     * thread reads it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Only an ASYNC delivery counts this down, which lets the test wait for the background
     * handler.
     */
    private final CountDownLatch asyncDone = new CountDownLatch(1);

    private final BrisatoEventListener cameraPreview = listener("e_cpsr");
    private final BrisatoEventListener all = listener(BrisatoEventManager.EVENT_ALL);

    private BrisatoEventListener listener(String type) {
        return new BrisatoEventListener() {
            @Override public String[] receivedEventTypes() { return new String[]{type}; }
            @Override public void handleEvent(BrisatoEvent event) {
                heard.add(type + ":" + event.getEventType() + "@" + Thread.currentThread().getName());
                if (event.getThreadMode() == BrisatoEvent.ThreadMode.ASYNC) {
                    asyncDone.countDown();
                }
            }
        };
    }

    @After
    public void tearDown() {
        bus.unregisterEventListener(cameraPreview);
        bus.unregisterEventListener(all);
    }

    /** An event reaches the listeners of its type in each thread mode, and only them. */
    @Test
    public void eventsReachListenersOfTheirTypeInEachMode() throws Exception {
        bus.registerEventListener(cameraPreview);
        String main = Thread.currentThread().getName();

        bus.dispatchEvent(new BrisatoEvent("e_cpsr"));
        bus.dispatchEvent(new BrisatoEvent("e_cps"));
        // Default mode delivers synchronously on the dispatching thread, and e_cps does not reach
        // a listener registered for e_cpsr.
        assertEquals(List.of("e_cpsr:e_cpsr@" + main), heard);

        heard.clear();
        BrisatoEvent posted = new BrisatoEvent("e_cpsr");
        posted.setThreadMode(BrisatoEvent.ThreadMode.MAIN);
        Thread worker = new Thread(() -> bus.dispatchEvent(posted));
        worker.start();
        worker.join();
        // MAIN mode posts to the main looper, so nothing is heard until the looper is idled;
        // delivery then runs on the test's main thread even though a worker dispatched the event.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("e_cpsr:e_cpsr@" + main), heard);

        heard.clear();
        BrisatoEvent async = new BrisatoEvent("e_cpsr");
        async.setThreadMode(BrisatoEvent.ThreadMode.ASYNC);
        bus.dispatchEvent(async);
        assertTrue(asyncDone.await(5, TimeUnit.SECONDS));
        // ASYNC delivery must run on a thread other than the test's main thread.
        assertNotEquals("e_cpsr:e_cpsr@" + main, heard.get(0));

        heard.clear();
        bus.unregisterEventListener(cameraPreview);
        bus.registerEventListener(all);
        bus.dispatchEvent(new BrisatoEvent("e_cpsr"));
        bus.dispatchEvent(new BrisatoEvent(null));
        // EVENT_ALL, recorded as e_all, hears every type, including an event whose type is null.
        assertEquals(List.of("e_all:e_cpsr@" + main, "e_all:null@" + main), heard);
    }
}

/*
 * Checks the BrisatoService registry. getBrisatoService maps each TYPE to its service class and
 * caches one instance per type, and BrisatoVR.clearBeforeInit and clearBrisatoService empty that
 * cache. A Pro service without a licence reports its refusal to every error listener.
 */
package com.brisato.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.service.BrisatoService.TYPE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrisatoServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Empties the registry so each test starts with no cached service.
        BrisatoVR.clearBeforeInit();
    }

    /** Each type has one cached instance until a new start clears the registry. */
    @Test
    public void oneInstancePerTypeUntilCleared() {
        BrisatoService os = BrisatoService.getBrisatoService(TYPE.OS, app);
        BrisatoService sensor = BrisatoService.getBrisatoService(TYPE.SENSOR, app);
        BrisatoService camera = BrisatoService.getBrisatoService(TYPE.CAMERA, app);
        assertTrue(os instanceof BrisatoOSService && sensor instanceof BrisatoSensorService
                && camera instanceof BrisatoCameraService);
        // Repeated lookups return the cached object, not a new one.
        assertSame(os, BrisatoService.getBrisatoService(TYPE.OS, app));
        assertSame(sensor, BrisatoService.getBrisatoService(TYPE.SENSOR, app));
        assertSame(camera, BrisatoService.getBrisatoService(TYPE.CAMERA, app));
        assertEquals(TYPE.CAMERA, camera.getServiceType());

        // Clearing the registry makes the next OS lookup build a new instance.
        BrisatoVR.clearBeforeInit();
        assertNotSame(os, BrisatoService.getBrisatoService(TYPE.OS, app));
    }

    /** A Pro type is built from its class but refused without a licence; every error listener hears why. */
    @Test
    public void proTypeIsRefusedWithoutALicence() {
        BrisatoBaseVerifyService basis = BrisatoService.getBrisatoService(TYPE.BASIS, app);
        assertTrue(basis instanceof BrisatoBasisProService);
        // The service stays unavailable and its plugin id is not supported.
        assertFalse(basis.isServiceAvailable());
        assertFalse(BrisatoVR.isPluginSupported(basis.getVerifyPluginId()));

        List<String> heard = new ArrayList<>();
        // The refusal is replayed to each listener as it is set, so the one set after the failure
        // still hears key store, and neither listener hears ready.
        basis.setServiceErrorListener(listener("first", heard));
        basis.setServiceErrorListener(listener("late", heard));
        assertEquals(List.of("first key store", "late key store"), heard);

        // Once the registry is cleared, a newly set listener hears nothing, so the count stays at
        // two.
        BrisatoService.clearBrisatoService();
        basis.setServiceErrorListener(listener("after stop", heard));
        assertEquals(2, heard.size());
    }

    /**
     * Prefixes each callback with the listener's name, so one list records who heard what, in
     * order.
     */
    private static BrisatoBaseVerifyService.IServiceErrorListener listener(String name, List<String> heard) {
        return new BrisatoBaseVerifyService.IServiceErrorListener() {
            @Override public void onKeyStoreException() { heard.add(name + " key store"); }
            @Override public void onServiceReady(TYPE type, boolean success) { heard.add(name + " ready"); }
            @Override public void onServerVerifyFailed() { heard.add(name + " verify failed"); }
        };
    }
}

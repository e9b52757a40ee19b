/*
 * Checks how BrisatoPluginManager reads the BRISATO_PLUGIN_IDS manifest meta-data. Each
 * initEngineSDKType call reads the meta-data again, so the test edits it between calls.
 */
package com.brisato.lib.vr.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrisatoPluginManagerTest {
    /** The app declares no plugin; declared ids are a comma list (spaces dropped) or one number. */
    @Test
    public void declaredIdsAreParsed() {
        Application app = RuntimeEnvironment.getApplication();
        BrisatoPluginManager plugins = BrisatoPluginManager.getInstance();
        plugins.initEngineSDKType(null, app);
        assertEquals("", plugins.getDeclaredPluginIds());
        // With nothing declared, even the SLAM plugin's own id does not count as declared.
        assertFalse(plugins.isDeclaredPluginId(plugins.getSLAMPluginId()));

        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // The spaces around the comma are dropped and the ids keep the order given, as the "15,6"
        // asserted below shows.
        meta.putString("BRISATO_PLUGIN_IDS", "15, 6");
        plugins.initEngineSDKType(null, app);
        assertEquals("15,6", plugins.getDeclaredPluginIds());
        assertTrue(plugins.isDeclaredPluginId(15) && plugins.isDeclaredPluginId(6));
        assertFalse(plugins.isDeclaredPluginId(1) || plugins.isDeclaredPluginId(5));
        // The same key stored as an int instead of a string still counts as one declared id.
        meta.putInt("BRISATO_PLUGIN_IDS", 5);
        plugins.initEngineSDKType(null, app);
        assertTrue(plugins.isDeclaredPluginId(5));
    }
}

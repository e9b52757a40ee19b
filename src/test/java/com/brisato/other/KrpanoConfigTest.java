/*
 * Checks that KrpanoConfig.print writes all eight fields as one message under the log tag ccc,
 * each field as its name, a space, its value and a newline, with floats in Java's default form,
 * such as 96.0 for 96f.
 */
package com.brisato.other;

import static org.junit.Assert.assertTrue;

import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
public class KrpanoConfigTest {

    /** At the OS's debug log level, print logs every field. */
    @Test
    public void printLogsEveryField() {
        // Level 3 is Android's Log.DEBUG; the vendor manager's level is set to it before the
        // activity is created.
        VendorVRManager.install(RuntimeEnvironment.getApplication()).logLevel = 3;
        Robolectric.buildActivity(MainActivity.class).create();
        KrpanoConfig config = new KrpanoConfig();
        config.screenSize = 5.5f;
        config.ipd = 0.063f;
        config.fov = 96f;
        config.distortion = 0.25f;
        config.distortion2 = "0.1,0.2";
        config.caCorrection = 0.5f;
        config.vignette = 1;
        config.overlap = 2;
        config.print();

        // The whole message must match exactly, including the header line and the trailing
        // newline, and distortion2 is printed as the raw string it holds.
        assertTrue(ShadowLog.getLogsForTag("ccc").stream().anyMatch(l -> l.msg.equals("KrpanoConfig :\nscreen size 5.5\n"
                + "ipd 0.063\nfov 96.0\ndistortion 0.25\ndistortion2 0.1,0.2\ncaCorrection 0.5\nvignette 1\noverlap 2\n")));
    }
}

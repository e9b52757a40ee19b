/*
 * Checks that once the SDK is initialised, an exception escaping any thread is written to a crash
 * log file on external storage and the process is killed. The storage state must be set to mounted
 * before initSdk runs. The thread must be joined before the log directory is listed, so the
 * handler has finished writing.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /** after the SDK starts, an uncaught exception is written to the crash log and the process ends. */
    @Test
    public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BrisatoVR.initSdk(app);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("render thread failed");
        });
        thread.start();
        thread.join();

        File[] logs = new File(Environment.getExternalStorageDirectory(), "BrisatoSDK.Log").listFiles();
        assertEquals(1, logs.length);
        // The name must be the package name, ".crash-", digits and underscores, then "_1.log"; the
        // dots are escaped so that only a literal dot matches.
        assertTrue(logs[0].getName().matches(app.getPackageName() + "\\.crash-[0-9_]+_1\\.log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("ApiVerInfo"));
        assertTrue(log.contains("IllegalStateException: render thread failed"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

/*
 * Runnable that starts vsync delivery for a BrisatoVRServiceGL. On first use it creates the
 * service's choreographer with a listener that forwards each timestamp, together with
 * mNativeService, to notifyVSync; it then starts the choreographer. It reads and writes the
 * service's mVSync and mNativeService fields directly, so another thread can silence callbacks by
 * clearing mVSync or zeroing the handle.
 */
package com.brisato.lib.vr;

import com.brisato.lib.vr.engine.VSyncChoreographer;
import com.brisato.lib.vr.engine.VSyncListener;

    final class VSyncStarter implements Runnable
    {
        final BrisatoVRServiceGL serviceGL;

        VSyncStarter(BrisatoVRServiceGL serviceGL)
        {
            this.serviceGL = serviceGL;
        }

        @Override
        public final void run()
        {
            // The choreographer is created only once, but start() still runs on every run() call.
            if (serviceGL.mVSync == null)
                serviceGL.mVSync = new VSyncChoreographer(new VSyncListener()
                {
                    @Override
                    public final void onVSync(long nativeTimestamp)
                    {
                        // Callbacks are skipped once mVSync is cleared or while mNativeService is
                        // 0L, so notifyVSync never receives a zero handle.
                        if (serviceGL.mVSync != null && serviceGL.mNativeService != 0L)
                            serviceGL.notifyVSync(serviceGL.mNativeService, nativeTimestamp);
                    }
                });
            serviceGL.mVSync.start();
        }
    }

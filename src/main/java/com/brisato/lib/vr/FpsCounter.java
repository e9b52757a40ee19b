/*
 * Gathers per-second rendering statistics for a VR session. Render code bumps counters through
 * countFrame, beginEye/endEye, recordVSync, recordVideoFrame, countAtw and countFinish.
 * startCollection launches a StatThread that wakes once a second, turns the frame count into
 * frames per second, submits it to the service and logs it, then zeroes the counters for the next
 * window. stopCollection only clears the running flag, so the thread leaves after its current
 * sleep.
 */
package com.brisato.lib.vr;

public final class FpsCounter {
    private long lastFrameTime = 0;
    private long lastDrawTime = 0;
    float sum = 0;
    private float accumulator = 0;
    float maxValue = 0;
    float minValue = 999;
    private BrisatoVRService brisatoVRService;
    private StatThread statThread;
    /**
     * Index 0 and 1 are the two eyes; recordVSync and recordVideoFrame read these flags to count
     * events that land while an eye is being drawn.
     */
    private boolean[] eyeActive = {false, false};
    int[] slowEyeCount = new int[2];
    int[] eyeCount = new int[2];

    long startTime = 0;
    int frameCount = 0;
    long lastCheckTime = 0;
    int dtrCount = 0;
    private long lastVSyncTime = 0;
    private long lastHalfVSyncTime = 0;
    int vsyncCount = 0, halfVSyncCount = 0;
    int videoFrameCount = 0;
    int eye0VideoCount = 0, eye1VSyncCount = 0;
    int atwCount = 0, finishCount = 0;

    /**
     * Guards only the ATW, finish and vsync counters; the other counters are written without it.
     */
    private Object lock = new Object();

    final class StatThread extends Thread {
        public volatile boolean running = true;

        public StatThread() {
            super("StatThread");
        }

        @Override
        public final void run() {

            while (running) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!running) {
                    break;
                }
                int tempfrm = frameCount;
                long temptime = startTime;
                frameCount = 0;
                // Frames per second is frames times 1000 over elapsed milliseconds, e.g. 75 frames
                // in 1250 ms gives 75 * 1000 / 1250 = 60.0.
                long now = System.currentTimeMillis();
                // The window starts when collection starts or at the last report.
                float fbofps = tempfrm * 1000f / (now - temptime);
                startTime = now;
                temptime = lastCheckTime;
                dtrCount = 0;
                lastCheckTime = System.currentTimeMillis();
                // the DTR count is not read; only its time base is advanced
                float dtrfps = 0L / (lastCheckTime - temptime);

                if (brisatoVRService != null) {
                    brisatoVRService.submitFPS(-1, fbofps);
                }

                NVRLog.w("NVR FBO FPS: " + fbofps + " >> DTR FPS: " + dtrfps);
                // Every window starts from zero, with the minimum seeded at 999 so the first
                // smaller sample replaces it.
                maxValue = 0;
                minValue = 999;
                sum = 0;
                vsyncCount = halfVSyncCount = 0;
                videoFrameCount = eye0VideoCount = eye1VSyncCount = 0;
                atwCount = finishCount = 0;

                slowEyeCount[0] = slowEyeCount[1] = 0;
                eyeCount[0] = eyeCount[1] = 0;
            }

        }
    }

    public FpsCounter(BrisatoVRService service) {
        brisatoVRService = service;
    }

    public final void countAtw(){
        synchronized (lock) {
            atwCount++;
        }
    }

    public final void countFinish(){
        synchronized (lock) {
            finishCount++;
        }
    }

    public final void recordVSync(long presentationTimeNs){
        synchronized (lock) {
            lastVSyncTime = presentationTimeNs;
            vsyncCount++;
            if (eyeActive[1]) {
                eye1VSyncCount++;
            }
        }
    }

    /**
     * Marks the eye as no longer drawing; a used value above 8 also counts it as a slow eye for
     * this window.
     */
    public final void endEye(int eye, int used) {
        eyeActive[eye] = false;
        eyeCount[eye]++;
        if (used > 8)
            slowEyeCount[eye]++;
    }

    public final void beginEye(int eye) {
        eyeActive[eye] = true;
    }

    public final void countFrame() {
        frameCount++;
    }

    public final void startCollection() {
        // A second call while a StatThread is running is ignored, so only one reporter runs at a
        // time.
        if (statThread != null && statThread.running) {
            return;
        }
        // Seeds the first window's start, so the first report divides by the time since collection
        // began.
        startTime = System.currentTimeMillis();
        statThread = new StatThread();
        statThread.start();
        NVRLog.d("FPS: VR SDK start collection");
    }

    public final void stopCollection() {
        // The thread is not interrupted; it sees running is false after its sleep and breaks out
        // before reporting.
        if (statThread != null) {
            statThread.running = false;
            statThread = null;
            NVRLog.d("FPS: VR SDK stop collection");
        }
    }

    public final boolean isCollecting() {
        return statThread != null && statThread.running;
    }

    /**
     * Counts all video frames, and separately those that arrive while eye 0 is being drawn.
     */
    public final void recordVideoFrame() {
        videoFrameCount++;
        if (eyeActive[0])
            eye0VideoCount++;
    }
}

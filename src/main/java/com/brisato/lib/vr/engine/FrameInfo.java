package com.brisato.lib.vr.engine;

final class FrameInfo {

    // Id of this frame object.
    long    frameId;
    /**
     * Each array holds one flag per eye, at index 0 and index 1, and both start false.
     */
    boolean eyeReady[]			= new boolean[] {
        false, false
    };
    boolean eyeDrawn[]			= new boolean[] {
        false, false
    };

    private long vsyncTime		= 0;
    private long startTime		= 0;
    private long endTime		= 0;
    private long latency		= 0;
    float[] timeWarpFloats;

    // Private ctor to prevent instantiation without obtaining next frame id.
    private FrameInfo(long frameId) {
        this.frameId = frameId;
    }

    // Frame counter for issuing new frame ids.
    private static long	nextId	= 0;

    /**
     * Create a new FrameInfo object.
     * @return New FrameInfo object.
     */
    static FrameInfo create() {
        // Ids start at 0 and rise by one on every call.
        FrameInfo frame = new FrameInfo(nextId);
        nextId += 1; // Bump next id.
        return frame;
    }
}

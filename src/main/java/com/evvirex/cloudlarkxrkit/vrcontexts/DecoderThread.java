/*
 * Runs a MediaCodec H.264 decoder whose output goes to a Surface, from two sides. Callers of feed
 * queue compressed frames, while this thread's run loop drains output buffers and renders them to
 * the Surface. start must come first, since it creates and configures the codec; stopAndWait ends
 * both loops through the shared running flag. The frame index doubles as presentation time, so
 * once the SurfaceTexture behind the Surface reports a frame, clearAvailable can turn its
 * timestamp back into that index.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes the H.264 stream into a Surface. Native code feeds the compressed frames through
 * {@link #feed} once VrThread has handed it this decoder; this thread renders each decoded frame
 * to the Surface with the frame index as its timestamp.
 */
public final class DecoderThread extends Thread {

    public interface DecoderListener {
        void onTextureCreated(boolean isOes, int width, int height);
    }

    private static final String MIME_TYPE = "video/avc";
    /** Nominal size; the decoder takes the real one from the stream. */
    private static final int WIDTH = 1920;
    private static final int HEIGHT = 1080;
    /**
     * Wait per dequeue call, in microseconds (10 ms). It bounds how long either loop takes to
     * notice that running has turned false.
     */
    private static final long TIMEOUT_US = 10_000;

    private final Surface surface;
    private final DecoderListener listener;
    private final boolean lowLatency;
    /**
     * Set by onFrameAvailable and consumed by clearAvailable, which may run on different threads,
     * so it is atomic.
     */
    private final AtomicBoolean frameAvailable = new AtomicBoolean();
    /**
     * Written by start and stopAndWait and read by both loops; volatile so every thread sees the
     * change.
     */
    private volatile boolean running;
    /**
     * Assigned in start before running becomes true and the thread starts, so neither loop sees it
     * null.
     */
    private MediaCodec codec;

    public DecoderThread(Surface surface, DecoderListener listener, boolean lowLatency) {
        super("DecoderThread");
        this.surface = surface;
        this.listener = listener;
        this.lowLatency = lowLatency;
    }

    /**
     * Creates and starts the codec, then the output loop.
     */
    @Override
    public synchronized void start() {
        try {
            codec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (IOException e) {
            // Wrapped because start cannot throw a checked exception.
            throw new IllegalStateException(e);
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, WIDTH, HEIGHT);
        if (lowLatency) {
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        // Output is bound to the Surface, so decoded frames are rendered there rather than read as
        // bytes.
        codec.configure(format, surface, null, 0);
        codec.start();
        // running is set before super.start, so the run loop does not exit at once.
        running = true;
        super.start();
    }

    /**
     * Queues one compressed frame; blocks until the codec has room. Returns false once stopped.
     */
    public boolean feed(byte[] data, long frameIndex) {
        while (running) {
            // Retries every TIMEOUT_US while no input buffer is free. Stopping ends the wait, and
            // the method returns false.
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                codec.getInputBuffer(index).put(data);
                // frameIndex goes in as the presentation time in microseconds, and the whole array
                // is queued as one buffer of data.length bytes.
                codec.queueInputBuffer(index, 0, data.length, frameIndex, 0);
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                // A format change reports the stream's real output size. isOes is passed as true
                // every time, since output always goes to a Surface.
                listener.onTextureCreated(true, format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT));
            } else if (index >= 0) {
                // true renders the buffer to the Surface, stamped with its presentation time.
                codec.releaseOutputBuffer(index, true);
            }
        }
    }

    /**
     * Ends the output loop, waits for it and releases the codec.
     */
    public void stopAndWait() {
        running = false;
        try {
            join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The codec is still stopped and released.
            Thread.currentThread().interrupt();
        }
        if (codec != null) {
            codec.stop();
            codec.release();
        }
    }

    /** Called when the Surface's SurfaceTexture has received a frame. */
    public void onFrameAvailable() {
        frameAvailable.set(true);
    }

    /**
     * Latches the newest frame into the texture and returns its frame index, or -1 when no frame
     * arrived since the last call.
     */
    public long clearAvailable(SurfaceTexture surfaceTexture) {
        if (!frameAvailable.getAndSet(false)) {
            return -1L;
        }
        // updateTexImage must run on the thread whose GL context owns the SurfaceTexture's
        // texture.
        surfaceTexture.updateTexImage();
        // SurfaceTexture timestamps are in nanoseconds. For example, a frame fed with index 42
        // gets presentation time 42 µs, reads back as 42000 ns, and toMicros returns 42.
        return TimeUnit.NANOSECONDS.toMicros(surfaceTexture.getTimestamp());
    }
}

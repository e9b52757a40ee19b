/*
 * Hands frames from a producer to event listeners at a capped rate. pushFrame places int arrays
 * into a fixed ring of 20 slots. run, on this thread, takes them out in order and dispatches a
 * frame as an e_sbr event through BrisatoEventManager, carrying data, width and height, only when
 * more than 16 ms have passed since the last dispatch. setRunning pauses and resumes the loop, and
 * onDestroy ends it.
 */
package com.brisato.lib.vr;

import android.util.Log;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventManager;

/**
 * 用于处理图像缓存的线程
 */
public final class SyncBufferThread extends Thread {
    private volatile boolean running = false;
    private volatile boolean stopped = false;

    private Object lock = new Object();

    /**
     * One slot is kept empty so that equal indices mean an empty ring, which lets at most 19
     * frames wait at a time.
     */
    private int[][] buffers;
    private int capacity;

    private long lastDispatchTime = 0;

    private volatile int readIndex = 0;
    private volatile int writeIndex = 0;

    private int mWidth;
    private int mHeight;

    public SyncBufferThread() {
        this.capacity = 20;
        this.buffers = new int[capacity][];
        this.setName("sync-buffer");

        running = true;
    }

    public final void pushFrame(int width, int height, int[] data) {
        // The size is kept once for the thread, not per frame, so every dispatched frame carries
        // the most recently pushed width and height.
        mWidth = width;
        mHeight = height;
        // When the ring is full, the new frame is dropped and the queued ones stay. With readIndex
        // 0 and writeIndex 19, (19 + 1) % 20 == 0 rejects the push.
        if ((writeIndex + 1) % capacity == readIndex) {
            return;
        }

        buffers[writeIndex] = data;
        writeIndex = (writeIndex + 1) % capacity;
    }

    /**
     * An unchanged state returns at once. Resuming sets the flag and notifies under the lock so a
     * waiting loop wakes; pausing only clears the flag, and the loop blocks on its next pass.
     */
    public final void setRunning(boolean running) {
        if (running && this.running) {
            return;
        }

        if (!running && !this.running) {
            return;
        }

        if (running && !this.running) {
            synchronized (lock) {
                this.running = true;
                lock.notifyAll();
            }
        }

        this.running = running;
    }

    public final void onDestroy() {
        stopped = true;

        // A running loop notices stopped on its own next check; a paused loop is woken here so it
        // can see stopped and exit.
        if (running) {
            return;
        }

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public final void run() {
        while (!stopped) {
            if (!running) {
                try {
                    synchronized (lock) {
                        try {
                            // Checked again under the lock, so a wake between the check above and
                            // the wait is not lost.
                            if (!running && !stopped) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e("ccc", e.getLocalizedMessage());
                }
            }

            if (stopped) {
                break;
            }
            int[] data;
            // Equal indices mean nothing is queued, and the loop goes straight to its next pass
            // without waiting.
            if (readIndex == writeIndex) {
                data = null;
            } else {
                data = buffers[readIndex];
                readIndex = (readIndex + 1) % capacity;
            }

            if (data != null) {
                long currentTime = System.nanoTime();
                // The very first frame only sets the timestamp, so its difference is 0 and it is
                // not sent.
                if (lastDispatchTime == 0) {
                    lastDispatchTime = currentTime;
                }

                // A frame taken within 16 ms of the last dispatch is removed from the ring and
                // discarded. For example, a frame 10 ms after a dispatch is dropped, and one 17 ms
                // after it is sent.
                if (currentTime - lastDispatchTime > 16 * 1000 * 1000) {
                    BrisatoEvent evt = BrisatoEvent.newInstance("e_sbr");
                    evt.setObjData("data", data);
                    evt.setObjData("width", mWidth);
                    evt.setObjData("height", mHeight);
                    BrisatoEventManager.getInstance().dispatchEvent(evt);

                    lastDispatchTime = currentTime;
                }
            }
        }

        Log.d("ccc", "BrisatoSyncBufferThread.exit.success!");
    }
}

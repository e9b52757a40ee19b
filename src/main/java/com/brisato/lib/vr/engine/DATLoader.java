/*
 * Turns a comma-separated list of decimal byte values into a byte array. startLoadDAT drives the
 * sequence: start splits the text into chunks of 2000 tokens parsed on parallel ByteParseThreads,
 * whose results are written in chunk order into the shared PacketWriter's data stream. waitFinish
 * then snapshots the bytes, stop closes the streams, and startLoadDAT hands back a copy and resets
 * the static state. All state lives in static fields shared by every call.
 */
package com.brisato.lib.vr.engine;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DATLoader {
    static PacketWriter mBuilder;
    static byte[] mDAT;
    static ChunkThread mThread;
    static boolean isRun;

    /**
     * True when a marker file exists at a fixed path under external storage.
     */
    static boolean checkDebugFile() {
        String path = Environment.getExternalStorageDirectory()
                + "/usr/data/com.brisato/922169d4a8d08ca1b6a7d392bbdd6863";
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns the cached snapshot, taking it from the builder on first use.
     */
    private static byte[] getDAT() {
        if (mDAT == null) {
            mDAT = mBuilder.copyOfBytes();
        }
        return mDAT;
    }

    static void start(String data) {
        mBuilder = new PacketWriter();
        isRun = true;
        mThread = new ChunkThread(data);
        mThread.start();
    }

    /**
     * If a snapshot is already cached, data is not parsed and the cached bytes are returned
     * instead.
     */
    static byte[] startLoadDAT(String data) {
        if (mDAT == null) {
            start(data);
            waitFinish();
            stop();
        }
        // A null snapshot yields an empty array rather than null.
        if (mDAT == null) {
            return new byte[]{};
        }
        int l = mDAT.length;
        byte[] bs = new byte[l];
        System.arraycopy(mDAT, 0, bs, 0, l);
        // Clearing the cache, builder and thread here means the next call parses its input afresh.
        mDAT = null;
        mBuilder = null;
        isRun = false;
        mThread = null;
        return bs;
    }

    static void stop() {
        isRun = false;
        if (mThread != null && mThread.isAlive()) {
            mThread.clear();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mThread = null;
            }
        }
        // The streams are closed only after waitFinish has taken the snapshot, so the bytes are
        // already captured.
        if (mBuilder.dataStream != null) {
            try {
                mBuilder.dataStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mBuilder.dataStream = null;
            }
        }
        if (mBuilder.byteStream != null) {
            try {
                mBuilder.byteStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mBuilder.byteStream = null;
            }
        }
    }

    static void waitFinish() {
        if (mThread != null && mThread.isAlive()) {
            mThread.clear();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mThread = null;
        // The snapshot is taken after the join, so it includes every chunk written by then.
        mDAT = mBuilder.copyOfBytes();
    }

    static final class ChunkThread extends Thread {
        private List<ByteParseThread> chunkThreads = new ArrayList<>();

        /**
         * All parsing and writing happen in this constructor, on the thread that builds it; the
         * class does not override run.
         */
        public ChunkThread(String data) {
            super("thread-dat");

            String[] total = data.split(",");

            int count = 0;
            int chunkSize = 2000;

            // Example: 4500 tokens give chunks [0,2000), [2000,4000) and [4000,4500), each parsed
            // on its own thread.
            while (count < total.length) {
                String[] clips = Arrays.copyOfRange(total, count, count + chunkSize > total.length ? total.length : (count + chunkSize));
                ByteParseThread byteParseThread = new ByteParseThread(clips);
                chunkThreads.add(byteParseThread);
                byteParseThread.start();
                count += chunkSize;
            }

            // Joining in list order writes each chunk's bytes in token order, however the workers
            // finish.
            for (int i = 0, length = chunkThreads.size(); i < length; i++) {
                if (chunkThreads.get(i).isAlive()) {
                    try {
                        chunkThreads.get(i).join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                byte[] parsedBytes = chunkThreads.get(i).parsedBytes;
                // If the builder has no data stream, the parsed bytes are dropped.
                if (mBuilder.dataStream != null) {
                    try {
                        mBuilder.dataStream.write(parsedBytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Drops every worker's buffers and then the worker list itself.
         */
        public final void clear() {
            for (ByteParseThread byteParseThread : chunkThreads) {
                if (byteParseThread != null) {
                    byteParseThread.clear();
                }
            }
            chunkThreads.clear();
            chunkThreads = null;
        }
    }

    static final class ByteParseThread extends Thread {
        private String[] tokens;
        byte[] parsedBytes;

        public ByteParseThread(String[] arr) {
            super("thread-dat-data");
            // One output byte per token, so the output length equals the token count.
            parsedBytes = new byte[arr.length];
            tokens = arr;
        }

        public final void clear() {
            parsedBytes = null;
            tokens = null;
        }

        @Override
        public final void run() {
            int i = 0, j = tokens.length;

            while (i < j) {
                // Each token must be a decimal in -128..127; anything else makes Byte.parseByte
                // throw NumberFormatException, ending this worker and leaving its later bytes at
                // zero.
                parsedBytes[i] = Byte.parseByte(tokens[i]);
                i++;
            }
        }
    }
}

/*
 * Wraps an encoder core and routes drain and stop requests through a Handler. init must run first:
 * it builds the encoder for the given size, bit rate and file and creates the Handler, and until
 * then frameAvailableSoon and stopRecording do nothing. The Handler is bound to the main looper,
 * so draining, release and thumbnail creation run on the main thread, not on this HandlerThread.
 */
package com.brisato.lib.vr.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.brisato.lib.vr.NVRUtils;

import java.io.File;
import java.io.IOException;

public class BrisatoVideoThread extends HandlerThread {
    private static final String TAG = "ccc";
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;

    private Handler mHandler;
    private BrisatoVideoEncoderCore mVideoEncoder;
    private File mp4File;

    public void init(int width, int height, int bitRate, File file) throws IOException {
        mp4File = file;
        mVideoEncoder = new BrisatoVideoEncoderCore(width, height, bitRate, file);
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                int what = inputMessage.what;
                switch (what) {
                    case MSG_STOP_RECORDING:
                        handleStopRecording();
                        break;
                    case MSG_FRAME_AVAILABLE:
                        handleFrameAvailable();
                        break;
                    default:
                        throw new RuntimeException("Unhandled msg what=" + what);
                }
            }
        };
    }

    /**
     * For /dir/VIDEO_x.mp4 it writes /dir/VIDEO_x_thumb.png; the name is cut at its first dot, and
     * nothing is written when the file is missing or no bitmap comes back.
     */
    private void generateVideoThumb() {
        if (mp4File != null && mp4File.exists()) {
            String mp4FileName = mp4File.getAbsolutePath().substring(mp4File.getAbsolutePath().lastIndexOf(File.separator) + 1);
            String thumbFilePath = mp4File.getParent() + File.separator + mp4FileName.split("\\.")[0] + "_thumb.png";
            Bitmap bitmap = NVRUtils.getVideoThumbnail(mp4File.getAbsolutePath());
            if (bitmap != null) {
                NVRUtils.saveBitmap(thumbFilePath, bitmap);
            }
        }
    }

    private void handleFrameAvailable() {
        if (mVideoEncoder == null)
            return;
        mVideoEncoder.drainEncoder(false);
    }

    /**
     * Drains with end-of-stream, then releases and clears the encoder before the thumbnail is
     * made; a second stop, or frames queued after it, find the encoder null and do nothing.
     */
    private void handleStopRecording() {

        if (mVideoEncoder != null) {
            mVideoEncoder.drainEncoder(true);
            mVideoEncoder.release();
            mVideoEncoder = null;
            generateVideoThumb();
        }

    }

    public void stopRecording() {
        if (mHandler == null) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
    }

    /**
     * Needs init to have run and no stop to have been handled yet, since it dereferences the
     * encoder directly.
     */
    public Surface getInputSurface() {
        return mVideoEncoder.getInputSurface();
    }

    public BrisatoVideoThread(String name) {
        super(name);
    }

    public void frameAvailableSoon() {
        if (mHandler == null) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE));
    }
}

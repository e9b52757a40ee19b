/*
 * Wraps a MediaCodec H.264 encoder and a MediaMuxer. The constructor configures and starts the
 * codec, and the caller renders into getInputSurface. drainEncoder(false) moves ready output into
 * the file, drainEncoder(true) runs once at the end, and release follows. The track is added only
 * when the codec reports its output format, so samples before that are dropped.
 */
package com.brisato.lib.vr.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * H.264 encoder fed through an input surface, writing its output into an mp4 file.
 */
public class BrisatoVideoEncoderCore {
    private static final String TAG = "ccc";
    private static final String MIME_TYPE = "video/avc";
    /**
     * One second between key frames.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Each dequeue waits up to 10 ms.
     */
    private static final int TIMEOUT_US = 10000;

    private final MediaCodec mEncoder;
    private final MediaMuxer mMuxer;
    private final Surface mInputSurface;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mTrackIndex;
    private boolean mMuxerStarted;

    public BrisatoVideoEncoderCore(int width, int height, int bitRate, File outputFile) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // COLOR_FormatSurface means input arrives through the surface from createInputSurface, not
        // through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, BrisatoVideoCapture.FRAMES_PER_SECONDS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface between configure and start.
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
        mMuxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Moves the encoded output into the muxer. With endOfStream the input is closed first and this
     * waits (up to about a second) for the encoder's last buffer.
     */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        int tries = 0;
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without endOfStream the first empty poll returns. With it, the 101st empty poll
                // gives up after 101 waits of 10 ms.
                if (!endOfStream || ++tries > 100) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can start only after its track is added, and the track needs the
                // codec's real output format.
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                // Codec config data is already in the output format given to the muxer.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0 && mMuxerStarted) {
                    mMuxer.writeSampleData(mTrackIndex, mEncoder.getOutputBuffer(index), mBufferInfo);
                }
                // Every dequeued buffer goes back to the codec, written or not; otherwise the
                // encoder runs out of output buffers.
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    public void release() {
        mEncoder.stop();
        mEncoder.release();
        mInputSurface.release();
        // stop is called only on a started muxer; release always runs.
        if (mMuxerStarted) {
            try {
                mMuxer.stop();
            } catch (IllegalStateException e) {
                // A muxer without samples cannot finish its file.
                Log.e(TAG, "muxer stop failed : " + e.getLocalizedMessage());
            }
        }
        mMuxer.release();
    }
}

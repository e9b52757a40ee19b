/*
 * Keeps three offscreen render slots and one framebuffer object they all share. Each slot is a
 * colour texture paired with a depth renderbuffer of the same index. The five-argument constructor
 * allocates every GL object, so it must run on the GL thread before either slot method.
 * acquireSlot takes a free slot, stamps it with a clock value and a head transform, and attaches
 * its buffers to the shared FBO. claimClosestSlot hands out a ready, unclaimed slot whose stamp is
 * nearest a given clock. Both slot methods lock on the instance, so they can be called from
 * different threads.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.os.Build;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.tracker.HeadInfo;

class FrameBuffer {
    private Object lock = new Object();
    /**
     * Stays -1 until the five-argument constructor generates the shared FBO.
     */
    public int fboId = -1;
    int mWidth;
    int mHeight;
    private int sampleCount;
    int[] renderBuffers;
    /**
     * Indexed in step with renderBuffers: slot i renders into frameSlots[i].textureId with depth
     * from renderBuffers[i].
     */
    FrameData[] frameSlots;

    /**
     * Native; on Android above KitKat it is used in place of glRenderbufferStorage and receives
     * the sample count.
     */
    native void allocRenderBuffer(int width, int height, int samples);

    native void initBufferExt();

    native void bindFrameBuffer(int textureId, int samples);

    /**
     * Stores only the size; frameSlots, renderBuffers and fboId stay unset, so the slot methods
     * cannot be used on an instance built this way.
     */
    public FrameBuffer(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public FrameBuffer(int width, int height, int samples, int mapLevel, boolean multiview) {
        this.mWidth = width;
        this.mHeight = height;
        this.sampleCount = samples;

        this.frameSlots = new FrameData[3];
        // Native buffer setup runs only above KitKat, the same split used by the storage and
        // attach branches below.
        if (NVRUtils.getAndroidVersion() > Build.VERSION_CODES.KITKAT) {
            this.initBufferExt();
        }

        this.renderBuffers = new int[3];
        GLES20.glGenRenderbuffers(this.renderBuffers.length, this.renderBuffers, 0);
        NVRLog.v("frame buffer init");

        // depth render buffers
        int i = 0;
        while (i < this.renderBuffers.length) {
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.renderBuffers[i]);
            // On KitKat and below, each depth buffer gets plain 16-bit storage and the sample
            // count is ignored.
            if (NVRUtils.getAndroidVersion() <= Build.VERSION_CODES.KITKAT) {
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            } else {
                this.allocRenderBuffer(width, height, samples);
            }

            // Unbinds after each buffer so no later renderbuffer call changes these ones by
            // accident.
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            ++i;
        }

        // color textures
        int[] textureIds = new int[this.renderBuffers.length];
        GLES20.glGenTextures(textureIds.length, textureIds, 0);
        int slot = 0;

        while (slot < textureIds.length) {
            this.frameSlots[slot] = new FrameData();
            this.frameSlots[slot].textureId = textureIds[slot];
            this.frameSlots[slot].enabled = false;
            this.frameSlots[slot].ready = false;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[slot]);
            // A null pixel pointer allocates RGBA storage of width by height without uploading any
            // data.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            NVRUtils.checkGLError("init buffer: " + false);
            ++slot;
        }

        // A single FBO serves all three slots; acquireSlot re-attaches the chosen slot's texture
        // and depth buffer each time.
        int[] fboIds = new int[1];
        GLES20.glGenFramebuffers(1, fboIds, 0);
        this.fboId = fboIds[0];
        NVRLog.v("frame buffer init end");
    }

    /**
     * Returns null when no slot qualifies; otherwise the returned slot is marked enabled and not
     * ready, so neither method hands it out again until other code changes those flags.
     */
    public final FrameData acquireSlot(long clock, HeadInfo info) {
        synchronized (this) {
            int i = 0;
            int slot = -1;
            // The search bound starts at slot 0's stamp, and <= lets later indexes win ties. For
            // example, with all stamps at 0 and every slot free, slots 0, 1 and 2 each match in
            // turn, so slot 2 is chosen.
            long minFrameId = this.frameSlots[0].frameId;
            for (; i < this.frameSlots.length; i++) {
                if (!this.frameSlots[i].enabled
                        && this.frameSlots[i].frameId <= minFrameId) {
                    minFrameId = this.frameSlots[i].frameId;
                    slot = i;
                }
            }
            if (slot < 0) {
                return null;
            }
            // The caller's clock becomes the slot's frameId, which claimClosestSlot later compares
            // against.
            this.frameSlots[slot].frameId = clock;
            this.frameSlots[slot].enabled = true;
            this.frameSlots[slot].ready = false;
            this.frameSlots[slot].transform = info.getHeadView();

            int textureId = this.frameSlots[slot].textureId;
            int depthBufferId = this.renderBuffers[slot];

            // The FBO is left unbound on return, so the caller binds fboId itself before drawing
            // into the slot.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.fboId);
            // Above KitKat the colour attachment goes through native code with the sample count;
            // otherwise the texture is attached directly as colour attachment 0.
            if (NVRUtils.getAndroidVersion() > Build.VERSION_CODES.KITKAT)
                bindFrameBuffer(textureId, sampleCount);
            else
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                        textureId, 0);

            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBufferId);
            GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            return this.frameSlots[slot];
        }
    }

    /**
     * Only slots marked ready and not enabled are candidates; the chosen one is marked enabled and
     * returned, or null if none qualifies.
     */
    public final FrameData claimClosestSlot(long clock) {
        synchronized (this) {
            int i = 0;
            int slot = -1;
            // Slots whose delta is 99999 or more are never picked.
            long minDelta = 99999L;
            while (i < this.frameSlots.length) {
                if (this.frameSlots[i].ready
                        && !this.frameSlots[i].enabled) {
                    // For example, clock 100 with ready slots stamped 90 and 97 gives deltas 10
                    // and 3, so the slot stamped 97 wins. A slot stamped after the clock has a
                    // negative delta and beats both.
                    long delta = clock - this.frameSlots[i].frameId;
                    // An exact stamp match ends the search at once.
                    if (delta == 0L) {
                        slot = i;
                        break;
                    }
                    if (delta < minDelta) {
                        minDelta = delta;
                        slot = i;
                    }
                }
                i++;
            }
            if (slot < 0)
                return null;
            this.frameSlots[slot].enabled = true;

            return this.frameSlots[slot];
        }
    }
}

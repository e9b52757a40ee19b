/*
 * Holds every FrameSlot in exactly one of three queues. offer takes a free slot, draws a decoded
 * frame into its renderer and queues it as ready. Other code moves slots on to in use and back,
 * and reset returns them all to free. offer is synchronized on this object, the same lock users
 * take when moving slots by hand; reset is not, so callers hold the lock around it.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import com.evvirex.cloudlarkxrkit.render.NativeFFR;

import java.util.ArrayDeque;
import java.util.Queue;

import vr.render.VrRenderer;

/**
 * Eye-target slots moving from free to ready (drawn) to in use (held by native code) and back.
 * Users lock this object while they move slots.
 */
public final class FrameQueue {

    public static class FrameSlot {
        /** -1 when the slot holds no frame. */
        public long frameIndex = -1L;
        /**
         * Each slot owns its own renderer, so a drawn frame stays in that slot until the slot is
         * drawn again.
         */
        public final VrRenderer renderer = new VrRenderer();
    }

    /** Free slots. */
    public final Queue<FrameSlot> slots = new ArrayDeque<>();
    public final Queue<FrameSlot> readySlots = new ArrayDeque<>();
    public final Queue<FrameSlot> inUseSlots = new ArrayDeque<>();
    public int capacity;

    /** Moves ready and in-use slots back to the free list. */
    public void reset() {
        // Ready slots go back before in-use ones, so offer polls them first.
        slots.addAll(readySlots);
        readySlots.clear();
        slots.addAll(inUseSlots);
        inUseSlots.clear();
    }

    /**
     * Draws the frame into a free slot and queues it as ready; false when no slot is free. ffr,
     * when given, first renders the texture being drawn.
     */
    public synchronized boolean offer(long frameIndex, int texture, boolean isOes, boolean multiView,
                                      boolean invertImage, LoadingScreenRenderer loadingScreen, NativeFFR ffr) {
        FrameSlot slot = slots.poll();
        if (slot == null) {
            // With no free slot the frame is dropped: nothing is drawn and ffr does not run.
            return false;
        }
        // The restore runs before drawFrame, so the texture holds the restored image by the time
        // it is drawn.
        if (ffr != null) {
            ffr.render();
        }
        slot.renderer.drawFrame(texture, isOes, multiView, invertImage, loadingScreen);
        slot.frameIndex = frameIndex;
        readySlots.add(slot);
        return true;
    }
}

package com.brisato.lib.vr.engine;

import java.io.ByteArrayOutputStream;

public final class PacketWriter {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataWriter writer = new DataWriter(buffer);

    /**
     * Returns a fresh array on each call, so callers may change it. It returns null only if buffer
     * was set to null.
     */
    public final byte[] copyOfBytes() {
        if (buffer != null) {
            byte[] src = buffer.toByteArray();
            byte[] dst = new byte[src.length];
            System.arraycopy(src, 0, dst, 0, src.length);
            return dst;
        }
        return null;
    }
}

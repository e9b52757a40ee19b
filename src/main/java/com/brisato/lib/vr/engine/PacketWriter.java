package com.brisato.lib.vr.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class PacketWriter {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    /**
     * Returns a fresh array on each call, so callers may change it. It returns null only if byteStream
     * was set to null.
     */
    public final byte[] copyOfBytes() {
        if (byteStream != null) {
            byte[] src = byteStream.toByteArray();
            byte[] dst = new byte[src.length];
            System.arraycopy(src, 0, dst, 0, src.length);
            return dst;
        }
        return null;
    }
}

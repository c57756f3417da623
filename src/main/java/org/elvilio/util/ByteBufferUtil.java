/*
 * Helpers for NIO byte buffers: a fresh zero-capacity buffer, and a copy of as many bytes as fit
 * from one buffer into another.
 */
package org.elvilio.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferUtil {

    public static ByteBuffer getEmptyByteBuffer() {
        return ByteBuffer.allocate(0);
    }

    public static int transferByteBuffer(ByteBuffer source, ByteBuffer dest) {
        if (source == null || dest == null) {
            throw new IllegalArgumentException();
        }
        int fremain = source.remaining();
        int sremain = dest.remaining();
        // The source limit is narrowed so that put cannot overflow dest, then restored. Example:
        // with 10 bytes remaining in source and 4 in dest, 4 bytes move, 4 is returned and source
        // keeps 6.
        if (fremain > sremain) {
            int limit = Math.min(fremain, sremain);
            int sourceLimit = source.limit();
            ((Buffer) source).limit(source.position() + limit);
            dest.put(source);
            ((Buffer) source).limit(sourceLimit);
            return limit;
        }
        dest.put(source);
        return fremain;
    }
}

package com.tencent.tkd.downloader.writer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A worker's read buffer: read fills it, the worker writes it to the sink, advance moves on.
 */
public final class SliceWriter {

    public final ByteBuffer buffer;
    /** Bytes written through this writer since it was acquired. */
    public long position;

    SliceWriter(int size) {
        buffer = ByteBuffer.allocate(size);
    }

    /**
     * Fills the buffer from the stream, at most limit bytes (no bound when negative).
     *
     * @return the bytes read, or -1 at the end of the stream.
     */
    public int read(InputStream in, long limit) throws IOException {
        buffer.clear();
        int max = limit < 0 ? buffer.capacity() : (int) Math.min(buffer.capacity(), limit);
        int total = 0;
        while (total < max) {
            int read = in.read(buffer.array(), total, max - total);
            if (read == -1) {
                break;
            }
            total += read;
        }
        buffer.position(total);
        return total == 0 && max > 0 ? -1 : total;
    }

    /** Counts what the sink took from the buffer. */
    public void advance() {
        position += buffer.position();
        buffer.clear();
    }
}

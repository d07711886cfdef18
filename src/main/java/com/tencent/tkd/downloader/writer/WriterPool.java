/*
 * Lends each worker id one SliceWriter. acquire takes a writer from the free stack or creates one
 * with an 8192-byte buffer, resets its position and records it under the id. release moves the
 * writer for that id back onto the free stack. An id with no writer is ignored.
 */
package com.tencent.tkd.downloader.writer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Lends each working worker a writer, keyed by worker id; released writers are reused.
 */
public final class WriterPool {

    private static final int BUFFER_SIZE = 8192;

    private final Map<Integer, SliceWriter> inUse = new HashMap<>();
    private final Deque<SliceWriter> free = new ArrayDeque<>();

    public synchronized SliceWriter acquire(int workerId) {
        SliceWriter writer = free.poll();
        if (writer == null) {
            writer = new SliceWriter(BUFFER_SIZE);
        }
        // A reused writer would otherwise carry over its byte count from its previous worker.
        writer.position = 0;
        inUse.put(workerId, writer);
        return writer;
    }

    public synchronized void release(int workerId) {
        SliceWriter writer = inUse.remove(workerId);
        if (writer != null) {
            free.push(writer);
        }
    }
}

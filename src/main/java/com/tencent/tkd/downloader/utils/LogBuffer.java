package com.tencent.tkd.downloader.utils;

/**
 * A worker's trail of events, kept to tell afterwards what one download went through.
 */
public final class LogBuffer {

    public long startTime;
    public final StringBuffer buffer = new StringBuffer();

    /**
     * Appends the tag, the milliseconds since startTime when withTime is set, and the values.
     */
    public void record(String tag, boolean withTime, Object... values) {
        buffer.append(tag);
        if (withTime) {
            buffer.append('@').append(System.currentTimeMillis() - startTime);
        }
        for (Object value : values) {
            buffer.append(',').append(value);
        }
    }
}

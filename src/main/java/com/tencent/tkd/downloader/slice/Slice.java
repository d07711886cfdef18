package com.tencent.tkd.downloader.slice;

/**
 * A byte range of the file, both ends inclusive: 0-1023 is 1024 bytes. The worker moves start on
 * as it writes.
 */
public final class Slice {

    public long start;
    public long end;

    public Slice(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long length() {
        return end - start + 1;
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }
}

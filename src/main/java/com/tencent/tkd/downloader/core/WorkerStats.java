/*
 * An immutable record of one worker's figures. StatsBuilder is a mutable set of public fields that
 * the worker fills as it runs.
 */
package com.tencent.tkd.downloader.core;

/**
 * Figures of one worker; times in milliseconds, speed in bytes per millisecond.
 */
public final class WorkerStats {

    public final int workerId;
    public final long requestTime;
    public final long usedTime;
    public final long position;
    public final long writeTime;
    public final long retryTime;
    public final int retryCount;
    public final int redirects;
    /**
     * For example, 2,000,000 bytes in 1,000 ms gives 2000 here, whereas DownloadTaskInfo.speed
     * counts bytes per second.
     */
    public final long speed;
    /**
     * Inclusive bounds, as DownloadTask builds them: a 1000-byte file's slice is 0 to 999.
     */
    public final long sliceStart;
    public final long sliceEnd;
    public final byte type;

    /**
     * All arguments are positional and many are adjacent longs, so the argument order must match
     * the field order exactly.
     */
    public WorkerStats(int workerId, long requestTime, long usedTime, long position, long writeTime,
                       long retryTime, int retryCount, int redirects, long speed, long sliceStart,
                       long sliceEnd, byte type) {
        this.workerId = workerId;
        this.requestTime = requestTime;
        this.usedTime = usedTime;
        this.position = position;
        this.writeTime = writeTime;
        this.retryTime = retryTime;
        this.retryCount = retryCount;
        this.redirects = redirects;
        this.speed = speed;
        this.sliceStart = sliceStart;
        this.sliceEnd = sliceEnd;
        this.type = type;
    }

    /** The figures as the worker gathers them. */
    public static final class StatsBuilder {
        /**
         * The fields start at zero and have no validation. The builder has no type field and no
         * build method.
         */
        public int workerId;
        public long requestTime;
        public long usedTime;
        public long position;
        public long writeTime;
        public long retryTime;
        public int retryCount;
        public int redirects;
        public long speed;
        public long sliceStart;
        public long sliceEnd;
    }
}

package com.tencent.tkd.downloader.core;

/**
 * One worker's retry budget and timeouts. Bytes coming in show the network works again, so they
 * renew the budget.
 */
public final class RetryPolicy {

    private static final int MAX_RETRIES = 3;
    private static final long BASE_DELAY = 300;
    private static final int MAX_CONNECT_TIMEOUT = 60000;

    private int retryCount;
    private int connectTimeout = 15000;
    private final int readTimeout = 30000;

    public boolean canRetry() {
        return retryCount < MAX_RETRIES;
    }

    /** Counts a retry and gives its delay, doubled on each retry. */
    public long nextDelay() {
        return BASE_DELAY << retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /** A slow answer gives the next requests a longer connect timeout. */
    public void recordElapsed(long elapsed) {
        connectTimeout = (int) Math.min(MAX_CONNECT_TIMEOUT, Math.max(connectTimeout, elapsed * 2));
    }

    public void recordBytes(int count) {
        if (count > 0) {
            retryCount = 0;
        }
    }
}

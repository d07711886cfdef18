package com.tencent.tkd.downloader;

public final class TkdDownloaderConfig {

    /** How many files download at once; the others wait. */
    public final int maxDownloadCountSameTime;
    /** One worker per file. The downloader runs every file on a single slice. */
    public final boolean singleSlice;
    /** Restarts the files paused for want of WiFi when WiFi returns. */
    public final boolean autoResumeByWiFi;
    /** Bytes per second for each worker; 0 for no limit. */
    public final long limitedSpeed;

    private TkdDownloaderConfig(Builder builder) {
        maxDownloadCountSameTime = builder.maxDownloadCountSameTime;
        singleSlice = builder.singleSlice;
        autoResumeByWiFi = builder.autoResumeByWiFi;
        limitedSpeed = builder.limitedSpeed;
    }

    public static final class Builder {

        private int maxDownloadCountSameTime = 2;
        private boolean singleSlice = true;
        private boolean autoResumeByWiFi;
        private long limitedSpeed;

        public Builder maxDownloadCountSameTime(int count) {
            maxDownloadCountSameTime = count;
            return this;
        }

        public Builder isSingleSlice(boolean singleSlice) {
            this.singleSlice = singleSlice;
            return this;
        }

        public Builder isAutoResumeByWiFi(boolean autoResume) {
            autoResumeByWiFi = autoResume;
            return this;
        }

        public Builder limitedSpeed(long bytesPerSecond) {
            limitedSpeed = bytesPerSecond;
            return this;
        }

        public TkdDownloaderConfig build() {
            return new TkdDownloaderConfig(this);
        }
    }
}

/*
 * An immutable description of one download, made by a Builder that fixes the url and optionally
 * sets the file name, folder, expected size and mobile-data permission.
 */
package com.tencent.tkd.downloader;

/**
 * What to download: the url keys the file in the downloader.
 */
public final class DownloadInfo {

    /**
     * TaskManager keys its task by this, so a second startDownload with the same url reuses the
     * existing task.
     */
    public final String url;
    public final String fileName;
    public final String folderPath;
    /** The expected size; 0 when unknown. */
    public final long fileSize;
    /** When false the file is downloaded only over WiFi. */
    public final boolean mobileCanDownload;

    /**
     * Copies each builder field, so later builder calls do not change this object.
     */
    private DownloadInfo(Builder builder) {
        url = builder.url;
        fileName = builder.fileName;
        folderPath = builder.folderPath;
        fileSize = builder.fileSize;
        mobileCanDownload = builder.mobileCanDownload;
    }

    public static final class Builder {

        private final String url;
        private String fileName;
        private String folderPath;
        private long fileSize;
        /**
         * Mobile data is allowed unless the caller turns it off.
         */
        private boolean mobileCanDownload = true;

        /**
         * Name and folder start as null and size as 0.
         */
        public Builder(String url) {
            this.url = url;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder folderPath(String folderPath) {
            this.folderPath = folderPath;
            return this;
        }

        public Builder fileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder mobileCanDownload(boolean mobileCanDownload) {
            this.mobileCanDownload = mobileCanDownload;
            return this;
        }

        /**
         * Nothing is validated here. TaskManager.startDownload returns -1 for an info with an
         * empty url, file name or folder.
         */
        public DownloadInfo build() {
            return new DownloadInfo(this);
        }
    }
}

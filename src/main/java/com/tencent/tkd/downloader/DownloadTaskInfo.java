package com.tencent.tkd.downloader;

/**
 * A snapshot of one file of the downloader.
 */
public final class DownloadTaskInfo {

    public final String url;
    public final String fileName;
    public final String folderPath;
    public final DownloadStatus downloadStatus;
    /** Percent, 0 to 100. */
    public final int progress;
    public final long downloadedSize;
    /** Bytes per second of the current run. */
    public final long speed;
    /** Set when the file failed. */
    public final DownloadErrorDetail errorDetail;

    public DownloadTaskInfo(String url, String fileName, String folderPath, DownloadStatus downloadStatus,
                            int progress, long downloadedSize, long speed, DownloadErrorDetail errorDetail) {
        this.url = url;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.downloadStatus = downloadStatus;
        this.progress = progress;
        this.downloadedSize = downloadedSize;
        this.speed = speed;
        this.errorDetail = errorDetail;
    }
}

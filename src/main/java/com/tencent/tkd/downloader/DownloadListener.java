package com.tencent.tkd.downloader;

/**
 * Told of every status change, in order, on the downloader's callback thread.
 */
public interface DownloadListener {

    void onDownloadStatusChanged(DownloadStatus status, DownloadTaskInfo info);
}

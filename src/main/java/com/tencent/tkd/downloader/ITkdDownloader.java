package com.tencent.tkd.downloader;

import java.util.List;

/**
 * The downloader. Files are keyed by their url.
 */
public interface ITkdDownloader {

    /**
     * Starts or resumes a file.
     *
     * @return 0 when accepted, non-zero when the info lacks its url, file name or folder.
     */
    int startDownload(DownloadInfo info);

    void pauseDownload(String url);

    /** Removes the file from the downloader together with its temp file. */
    void deleteDownload(String url);

    /** @return null for an unknown url. */
    DownloadTaskInfo getDownload(String url);

    List<DownloadTaskInfo> getAllDownloadList();

    void addDownloadListener(DownloadListener listener);

    void removeDownloadListener(DownloadListener listener);
}

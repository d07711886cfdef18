package com.tencent.tkd.downloader;

/**
 * States of one file, in the order a download goes through them. CREATE also marks a file waiting
 * for a free slot.
 */
public enum DownloadStatus {
    CREATE,
    START,
    PROGRESS,
    PAUSE,
    COMPLETE,
    FAILED
}

package com.tencent.tkd.downloader;

public enum PauseReason {
    /** pauseDownload was called. */
    USER,
    /** The file may not use mobile data and WiFi is off. */
    WAIT_WIFI
}

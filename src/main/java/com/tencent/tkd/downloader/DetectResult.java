package com.tencent.tkd.downloader;

/**
 * What the first response told about the server: whether it serves byte ranges, so a file can go
 * on from the bytes it already has.
 */
public enum DetectResult {
    UNKNOWN,
    SUPPORT_RESUME,
    NON_SUPPORT_RESUME
}

package com.tencent.tkd.downloader;

public final class DownloadErrorDetail {

    /** An HTTP status code, or a negative downloader code. */
    public final int errCode;
    public final String errMsg;

    public DownloadErrorDetail(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    @Override
    public String toString() {
        return errCode + ":" + errMsg;
    }
}

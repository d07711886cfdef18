/*
 * An immutable outcome that a worker reports to its listener. Each public constructor sets at most
 * one of the error detail and the pause reason, so a result carries an error, a reason, or
 * neither.
 */
package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DownloadErrorDetail;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.PauseReason;

/**
 * How a worker ended: COMPLETE, FAILED with its error, or PAUSE with its reason.
 */
public final class WorkerResult {

    public final DownloadStatus status;
    public final DownloadErrorDetail errorDetail;
    public final PauseReason pauseReason;

    /**
     * Used for COMPLETE, which carries neither an error nor a reason.
     */
    public WorkerResult(DownloadStatus status) {
        this(status, null, null);
    }

    public WorkerResult(DownloadStatus status, DownloadErrorDetail errorDetail) {
        this(status, errorDetail, null);
    }

    public WorkerResult(DownloadStatus status, PauseReason pauseReason) {
        this(status, null, pauseReason);
    }

    /**
     * The single place all three fields are set, shared by the public constructors.
     */
    private WorkerResult(DownloadStatus status, DownloadErrorDetail errorDetail, PauseReason pauseReason) {
        this.status = status;
        this.errorDetail = errorDetail;
        this.pauseReason = pauseReason;
    }

    @Override
    public String toString() {
        // Only the non-null parts are appended. For example, a failed result prints "FAILED
        // 404:Not Found" and a user pause prints "PAUSE USER".
        return status + (errorDetail != null ? " " + errorDetail : "")
                + (pauseReason != null ? " " + pauseReason : "");
    }
}

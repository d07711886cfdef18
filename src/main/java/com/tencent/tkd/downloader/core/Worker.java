package com.tencent.tkd.downloader.core;

import com.tencent.tkd.downloader.DownloadErrorDetail;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.network.IDownloadConnection;
import com.tencent.tkd.downloader.slice.Slice;

/**
 * Downloads one slice of a file on the thread that runs it.
 */
public interface Worker extends Runnable {

    int getWorkerId();

    /** Bytes per second; 0 for no limit. */
    void setSpeedLimit(long limit);

    /** Ends the worker, which reports a PAUSE result with the reason. */
    void stop(PauseReason reason);

    void setSliceProvider(SliceProvider provider);

    void setProgressListener(ProgressListener listener);

    void setErrorListener(ErrorListener listener);

    /** Ends the worker without any further callback. */
    void destroy();

    StringBuffer getLogBuffer();

    WorkerStats getStats();

    /** Gives a detecting worker its slice from the first response. */
    interface SliceProvider {

        /** @return the slice the response's body fills, or null when its length is unknown. */
        Slice provide(Worker worker, IDownloadConnection.Response response, String url);
    }

    interface ProgressListener {

        /** The slice's start has moved past the bytes just written. */
        void onSliceProgress(Slice slice);

        void onBytesDownloaded(int count);
    }

    interface ErrorListener {

        /** A slice answer was wrong; the listener decides whether the worker goes on. */
        void onError(Worker worker, DownloadErrorDetail detail);

        /** The worker's end, unless it was destroyed. */
        void onComplete(int workerId, WorkerResult result);
    }
}

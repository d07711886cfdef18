package com.tencent.tkd.downloader.core;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.tkd.downloader.DetectResult;
import com.tencent.tkd.downloader.DownloadErrorDetail;
import com.tencent.tkd.downloader.DownloadInfo;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.manager.TaskManager;
import com.tencent.tkd.downloader.network.IDownloadConnection;
import com.tencent.tkd.downloader.sink.DataSink;
import com.tencent.tkd.downloader.slice.Slice;
import com.tencent.tkd.downloader.utils.ParseUtils;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One file of the downloader. It runs the file on one worker at a time and turns the worker's
 * result into the file's status. Its state is guarded by the TaskManager's lock.
 */
public final class DownloadTask implements Worker.SliceProvider, Worker.ProgressListener, Worker.ErrorListener {

    private static final AtomicInteger idCounter = new AtomicInteger();
    private static final int ERROR_RENAME = -200001;

    private final int taskId = idCounter.incrementAndGet();
    private final DownloadInfo info;
    private final TaskManager taskManager;
    private final DataSink sink;

    // What the worker sends besides the url. The downloader's callers set none of them, so each
    // request is a plain GET; stage 1 would name the host in an explicit Host header.
    private String referer;
    private String cookie;
    private byte[] postData;
    private int stage;

    private volatile DetectResult detectResult = DetectResult.UNKNOWN;
    private long totalSize;
    private long downloadedSize;
    private long speed;
    private long runStartTime;
    private long runStartSize;
    private long lastNotifyTime;
    private int notifiedProgress;
    private DownloadStatus status = DownloadStatus.CREATE;
    private DownloadErrorDetail errorDetail;
    private PauseReason pauseReason;
    private Worker worker;
    private boolean stopping;
    private boolean restartWhenStopped;

    public DownloadTask(DownloadInfo info, TaskManager taskManager) {
        this.info = info;
        this.taskManager = taskManager;
        sink = new DataSink(info.folderPath, info.fileName);
    }

    public int getTaskId() {
        return taskId;
    }

    public String getReferer() {
        return referer;
    }

    public String getCookie() {
        return cookie;
    }

    public boolean isPostMethod() {
        return postData != null;
    }

    public byte[] getPostData() {
        return postData;
    }

    public int getStage() {
        return stage;
    }

    public String getHost() {
        return Uri.parse(info.url).getHost();
    }

    public DetectResult getDetectResult() {
        return detectResult;
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public PauseReason getPauseReason() {
        return pauseReason;
    }

    /** Whether the worker was told to stop and has not reported yet. */
    public boolean isStopping() {
        return stopping;
    }

    /** Starts the file again once its stopping worker has reported. */
    public void restartWhenStopped() {
        restartWhenStopped = true;
    }

    /** The file waits for a free slot. */
    public void setWaiting() {
        status = DownloadStatus.CREATE;
        errorDetail = null;
    }

    /** Pauses a file that has no worker. */
    public void pause(PauseReason reason) {
        status = DownloadStatus.PAUSE;
        pauseReason = reason;
    }

    /** Stops the worker; the file is paused when the worker reports. */
    public void stop(PauseReason reason) {
        stopping = true;
        restartWhenStopped = false;
        worker.stop(reason);
    }

    /** Ends the worker without a report and removes the temp file. */
    public void delete() {
        if (worker != null) {
            worker.destroy();
            worker = null;
        }
        sink.discard();
    }

    /**
     * Runs the file on a new worker. A file with bytes in its temp file asks only for the missing
     * ones; a file whose temp file holds them all is complete at once.
     */
    public void start(long speedLimit, Executor executor) {
        long written = sink.length();
        long total = getTotalSize();
        if (written > 0 && written == total) {
            complete();
            return;
        }
        Slice slice = null;
        if (written > 0 && written < total && detectResult != DetectResult.NON_SUPPORT_RESUME) {
            slice = new Slice(written, total - 1);
        } else if (written > 0) {
            sink.clear();
            written = 0;
        }
        downloadedSize = written;
        errorDetail = null;
        pauseReason = null;
        stopping = false;
        restartWhenStopped = false;
        final DownloadWorker newWorker = new DownloadWorker(info.url, this, taskManager, sink, slice,
                slice == null, speedLimit);
        newWorker.setSliceProvider(this);
        newWorker.setProgressListener(this);
        newWorker.setErrorListener(this);
        worker = newWorker;
        executor.execute(() -> {
            synchronized (taskManager) {
                // Deleted before its thread came.
                if (worker != newWorker) {
                    return;
                }
                status = DownloadStatus.START;
                runStartTime = lastNotifyTime = SystemClock.elapsedRealtime();
                runStartSize = downloadedSize;
                taskManager.notifyStatus(this);
            }
            newWorker.run();
        });
    }

    /** The first response gives the file's size and tells whether the server serves ranges. */
    @Override
    public Slice provide(Worker worker, IDownloadConnection.Response response, String url) {
        String encoding = response.header("Content-Encoding");
        // The Content-Length of an encoded body is not the file's size.
        long length = TextUtils.isEmpty(encoding) || "identity".equalsIgnoreCase(encoding)
                ? ParseUtils.parseLong(response.header("Content-Length")) : -1;
        detectResult = "bytes".equalsIgnoreCase(response.header("Accept-Ranges"))
                ? DetectResult.SUPPORT_RESUME : DetectResult.NON_SUPPORT_RESUME;
        if (length <= 0) {
            return null;
        }
        synchronized (taskManager) {
            totalSize = length;
        }
        return new Slice(0, length - 1);
    }

    @Override
    public void onSliceProgress(Slice slice) {
        // One slice per file: onBytesDownloaded counts its bytes.
    }

    /** Reports PROGRESS when the percentage changes, or after a second without a report. */
    @Override
    public void onBytesDownloaded(int count) {
        synchronized (taskManager) {
            if (worker == null) {
                return;
            }
            downloadedSize += count;
            long now = SystemClock.elapsedRealtime();
            speed = (downloadedSize - runStartSize) * 1000 / Math.max(1, now - runStartTime);
            int progress = getProgress();
            if (status != DownloadStatus.PROGRESS || progress != notifiedProgress || now - lastNotifyTime >= 1000) {
                status = DownloadStatus.PROGRESS;
                notifiedProgress = progress;
                lastNotifyTime = now;
                taskManager.notifyStatus(this);
            }
        }
    }

    /** A wrong slice answer fails the file: the server does not serve the range asked for. */
    @Override
    public void onError(Worker worker, DownloadErrorDetail detail) {
        worker.destroy();
        end(worker.getWorkerId(), new WorkerResult(DownloadStatus.FAILED, detail));
    }

    @Override
    public void onComplete(int workerId, WorkerResult result) {
        end(workerId, result);
    }

    private void end(int workerId, WorkerResult result) {
        synchronized (taskManager) {
            if (worker == null || worker.getWorkerId() != workerId) {
                return;
            }
            worker = null;
            stopping = false;
            if (result.status == DownloadStatus.COMPLETE) {
                complete();
                return;
            }
            status = result.status;
            errorDetail = result.errorDetail;
            pauseReason = result.pauseReason;
            taskManager.onTaskEnded(this, restartWhenStopped && status == DownloadStatus.PAUSE);
        }
    }

    private void complete() {
        if (sink.complete()) {
            status = DownloadStatus.COMPLETE;
            totalSize = downloadedSize = new File(info.folderPath, info.fileName).length();
        } else {
            status = DownloadStatus.FAILED;
            errorDetail = new DownloadErrorDetail(ERROR_RENAME, "Rename of the temp file failed");
        }
        taskManager.onTaskEnded(this, false);
    }

    private long getTotalSize() {
        return totalSize > 0 ? totalSize : info.fileSize;
    }

    private int getProgress() {
        long total = getTotalSize();
        return total > 0 ? (int) Math.min(100, downloadedSize * 100 / total) : 0;
    }

    public DownloadTaskInfo toTaskInfo() {
        return new DownloadTaskInfo(info.url, info.fileName, info.folderPath, status, getProgress(),
                downloadedSize, speed, errorDetail);
    }
}

/*
 * A lock-guarded registry of files: tasks maps each url to its DownloadTask, waiting is a first-in
 * queue and running holds the files that have a worker. startDownload and network changes enqueue
 * files. schedule moves files from the head of waiting into running while slots are free.
 * onTaskEnded, which a task calls when its worker ends, frees the slot and schedules again.
 * Listeners get status snapshots in order on one callback thread.
 */
package com.tencent.tkd.downloader.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.tencent.tkd.downloader.DownloadInfo;
import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.ITkdDownloader;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.TkdDownloaderConfig;
import com.tencent.tkd.downloader.core.DownloadTask;
import com.tencent.tkd.downloader.core.RetryPolicy;
import com.tencent.tkd.downloader.network.HttpDownloadConnection;
import com.tencent.tkd.downloader.network.IDownloadConnection;
import com.tencent.tkd.downloader.writer.WriterPool;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The downloader: keeps the files by url, runs at most the configured count at once and the
 * others in order after them, and tells the listeners of each status.
 */
public final class TaskManager implements ITkdDownloader {

    private static final int MAX_REDIRECTS = 5;

    /**
     * Insertion order makes getAllDownloadList list files in the order they were first added.
     */
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();
    private final List<DownloadTask> waiting = new ArrayList<>();
    private final List<DownloadTask> running = new ArrayList<>();
    /**
     * Copy-on-write lets the callback thread iterate while listeners are added or removed without
     * the lock.
     */
    private final CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService workerThreads = Executors.newCachedThreadPool();
    /** Listeners hear of each status in order, off the workers' threads and off this lock. */
    private final ExecutorService callbackThread = Executors.newSingleThreadExecutor();
    private final WriterPool writerPool = new WriterPool();
    /**
     * Broadcasts arrive on the main thread; onNetworkChanged takes the lock itself.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkChanged();
        }
    };
    private Context context;
    private TkdDownloaderConfig config;

    /**
     * Runs on every TkdDownload.downloader call. The config is replaced each time, but the
     * receiver is registered only when a different context object arrives.
     */
    public synchronized void init(Context context, TkdDownloaderConfig config) {
        this.config = config;
        if (this.context != context) {
            this.context = context;
            context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /** A fresh budget for each worker. */
    public RetryPolicy getRetryPolicy() {
        // Each worker gets its own count and timeouts, so one file's failures never use up
        // another's budget.
        return new RetryPolicy();
    }

    public int getMaxRedirects() {
        return MAX_REDIRECTS;
    }

    public IDownloadConnection newConnection() {
        return new HttpDownloadConnection();
    }

    public WriterPool getWriterPool() {
        return writerPool;
    }

    @Override
    public int startDownload(DownloadInfo info) {
        // This check runs before the lock is taken; -1 is the refusal code.
        if (info == null || TextUtils.isEmpty(info.url) || TextUtils.isEmpty(info.fileName)
                || TextUtils.isEmpty(info.folderPath)) {
            return -1;
        }
        synchronized (this) {
            // A new url gets a task. A running task is left running, and a waiting one is left
            // queued. A paused or failed task, or a complete one whose file is gone, is queued
            // again.
            DownloadTask task = tasks.get(info.url);
            if (task == null) {
                task = new DownloadTask(info, this);
                tasks.put(info.url, task);
            } else if (running.contains(task)) {
                // The worker is already told to pause, so the file is queued again when that
                // worker reports instead of getting a second worker now.
                if (task.isStopping()) {
                    task.restartWhenStopped();
                }
                return 0;
            } else if (waiting.contains(task) || task.getStatus() == DownloadStatus.COMPLETE
                    && new File(task.getInfo().folderPath, task.getInfo().fileName).exists()) {
                return 0;
            }
            enqueue(task);
            schedule();
            return 0;
        }
    }

    @Override
    public synchronized void pauseDownload(String url) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            // A waiting task pauses at once and a running one pauses when its worker reports; any
            // other task is left as it is.
            pause(task, PauseReason.USER);
        }
    }

    @Override
    public synchronized void deleteDownload(String url) {
        // The task is removed from the map first. delete ends the worker without a report, so
        // onTaskEnded never runs for it, no status is sent and schedule here fills the freed slot.
        DownloadTask task = tasks.remove(url);
        if (task == null) {
            return;
        }
        waiting.remove(task);
        running.remove(task);
        task.delete();
        schedule();
    }

    @Override
    public synchronized DownloadTaskInfo getDownload(String url) {
        DownloadTask task = tasks.get(url);
        return task == null ? null : task.toTaskInfo();
    }

    @Override
    public synchronized List<DownloadTaskInfo> getAllDownloadList() {
        List<DownloadTaskInfo> list = new ArrayList<>();
        for (DownloadTask task : tasks.values()) {
            list.add(task.toTaskInfo());
        }
        return list;
    }

    @Override
    public void addDownloadListener(DownloadListener listener) {
        if (listener != null) {
            // addIfAbsent keeps one listener from hearing each status twice.
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removeDownloadListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void notifyStatus(DownloadTask task) {
        // Every caller in the downloader holds this lock, so the snapshot is consistent. The
        // single-thread executor delivers snapshots in the order they were taken.
        final DownloadTaskInfo info = task.toTaskInfo();
        callbackThread.execute(() -> {
            for (DownloadListener listener : listeners) {
                listener.onDownloadStatusChanged(info.downloadStatus, info);
            }
        });
    }

    /** The task's worker has ended; its slot goes to the next file. */
    public synchronized void onTaskEnded(DownloadTask task, boolean restart) {
        // The end status is queued before enqueue's, so a restarted file's listeners see PAUSE and
        // then CREATE.
        notifyStatus(task);
        running.remove(task);
        if (restart) {
            enqueue(task);
        }
        schedule();
    }

    /** A file kept off mobile data waits paused while WiFi is off. */
    private void enqueue(DownloadTask task) {
        // A file that needs WiFi is parked as PAUSE with WAIT_WIFI instead of joining the queue.
        // onNetworkChanged can queue it again later.
        if (!task.getInfo().mobileCanDownload && !isWifi()) {
            task.pause(PauseReason.WAIT_WIFI);
        } else {
            task.setWaiting();
            // setWaiting clears any old error before the file joins the end of the queue.
            waiting.add(task);
        }
        notifyStatus(task);
    }

    private void pause(DownloadTask task, PauseReason reason) {
        // This is true only for a queued task, which pauses and notifies now; a running task
        // notifies once its worker reports.
        if (waiting.remove(task)) {
            task.pause(reason);
            notifyStatus(task);
        } else if (running.contains(task)) {
            // stop also clears any pending restart.
            task.stop(reason);
        }
    }

    private void schedule() {
        // For example, with a maximum of 2, one running and three waiting, only the head of
        // waiting starts. A maximum of 0 or less starts nothing.
        while (running.size() < config.maxDownloadCountSameTime && !waiting.isEmpty()) {
            DownloadTask task = waiting.remove(0);
            running.add(task);
            // The task is counted in running before its thread picks it up.
            task.start(config.limitedSpeed, workerThreads);
        }
    }

    private boolean isWifi() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No network, a disconnected one or any other type, such as mobile data, counts as not
        // WiFi.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Off WiFi the files kept off mobile data pause; back on WiFi, with auto-resume, the files
     * paused for it start again.
     */
    private synchronized void onNetworkChanged() {
        // Read once, so the whole pass acts on one network state.
        boolean wifi = isWifi();
        for (DownloadTask task : tasks.values()) {
            if (task.getInfo().mobileCanDownload) {
                continue;
            }
            if (!wifi) {
                // Paused or finished files are neither waiting nor running, so pause leaves them
                // unchanged.
                pause(task, PauseReason.WAIT_WIFI);
            } else if (config.autoResumeByWiFi && task.getStatus() == DownloadStatus.PAUSE
                    && task.getPauseReason() == PauseReason.WAIT_WIFI) {
                // Only WAIT_WIFI pauses restart here. User pauses, and all pauses when auto-resume
                // is off, wait for startDownload.
                enqueue(task);
            }
        }
        // Starts the files queued again here and fills slots freed in waiting.
        schedule();
    }
}

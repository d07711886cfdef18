/*
 * Coordinates one pre-download job through a singleton. Public calls post reusable tasks on
 * taskQueue, where a fetch replaces the job and may chain a download, and the download starts each
 * unfinished file in the downloader. The core registers itself as the downloader's listener, so
 * status events come back through onDownloadStatusChanged, which updates the matching file, caches
 * and reports it, and derives the job status. The job, the lazily built downloader and the
 * listener list are shared by queued tasks and callbacks. Listeners hear job and file status
 * changes; OutCallback receives throttled JSON snapshots and total progress.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.CtrlRole;
import com.belmeno.tgpa.bgdownload.IPreDownloadJobListener;
import com.belmeno.tgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.tgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.tgpa.bgdownload.crashsight.OutCallback;
import com.belmeno.tgpa.bgdownload.report.EventReporter;
import com.belmeno.tgpa.bgdownload.storage.StorageUtil;
import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.ITkdDownloader;
import com.tencent.tkd.downloader.TkdDownload;
import com.tencent.tkd.downloader.TkdDownloaderConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreDownloadCore implements DownloadListener {

    /**
     * Time of the last JSON snapshot pushed by notifyInfoChanged, used to throttle non-forced
     * pushes.
     */
    private long lastNotifyTime = 0;
    /**
     * Set by stop and startDownloadTask and never cleared in this class; once true,
     * getBgPreDownloadInfo answers from memory instead of the cache.
     */
    private boolean paused = false;
    private final List<IPreDownloadJobListener> listeners = new ArrayList<IPreDownloadJobListener>();

    /**
     * Built lazily by ensureDownloader; stays null until a build succeeds.
     */
    ITkdDownloader downloader;
    /**
     * Starts empty and is replaced by FetchJobCallback after a successful fetch.
     */
    PreDownloadJob job = new PreDownloadJob();

    /**
     * The task instances are reused. fetchTask's delegate is set before every post, so a previous
     * chain does not leak into the next fetch; fetchJob posts a task of its own.
     */
    private final DelegatingRunnable fetchTask = new FetchTask(this);

    private final DelegatingRunnable downloadTask = new DownloadTask(this);

    private final DelegatingRunnable pauseTask = new PauseAllTask(this);

    /**
     * Handed to the model with each job request; the fetch callback posts the chained task here
     * too.
     */
    final PreDownloadThread taskQueue = new PreDownloadThread();

    final PreDownloadModel model = new PreDownloadModel();

    private PreDownloadCore() {
    }

    /**
     * Converts the job once per listener and catches each listener's exception, so one failing
     * listener does not stop the rest.
     */
    void notifyJobStatus(PreDownloadJobStatus status, PreDownloadJob job) {
        for (IPreDownloadJobListener listener : listeners) {
            try {
                listener.onPreDownloadJobStatusChange(status, PreDownloadJobInfo.convertFrom(job));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Unlike notifyJobStatus, a listener exception here reaches the caller; in
     * onDownloadStatusChanged it is caught there and skips the job status update.
     */
    private void notifyFileStatus(PreDownloadPkg.DownloadStatus status, PreDownloadPkg pkg) {
        if (pkg == null) {
            return;
        }

        for (IPreDownloadJobListener listener : listeners) {
            listener.onPreDownloadFileStatusChange(status, PreDownloadJobInfo.PreDownloadPkgInfo.convertFrom(pkg));
        }
    }

    /**
     * Deletes downloader entries whose URL is not a task of the given job, then removes leftover
     * temporary files when the job has no tasks at all. Called with a newly fetched job before
     * listeners hear of it.
     */
    void cleanUpHistory(PreDownloadJob job) {
        //find delete download task from tkd
        if (this.ensureDownloader()) {
            for (DownloadTaskInfo tkdInfo : downloader.getAllDownloadList()) {
                PreDownloadPkg task = job.getTaskByUrl(tkdInfo.url);
                if (task == null) {
                    LogUtil.d("TGPA-PreDownloadCoreImp", "[clearHistoryTask]: " + tkdInfo.fileName + " is no in native jobInfo, delete.");
                    downloader.deleteDownload(tkdInfo.url);
                }
            }
        }

        //delete temp files
        if (!job.hasTasks()) {
            deleteTempFiles();
        }

    }

    /**
     * Pushes the job JSON unless a non-forced call comes within 1000 ms of the last push. Example:
     * after a push at 10000, a call at 10500 is dropped and one at 11000 goes through, since 1000
     * is not below 1000.
     */
    private void notifyInfoChanged(Boolean force) {
        if (!force && System.currentTimeMillis() - lastNotifyTime < 1000) {
            return;
        }

        lastNotifyTime = System.currentTimeMillis();
        OutCallback.getInstance().notifyCurrentBgDownloadInfo(job.toJson());

    }

    public static PreDownloadCore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The JVM initializes this holder on the first getInstance call, so the single instance is
     * built lazily and exactly once.
     */
    private static class InstanceHolder {
        private static final PreDownloadCore instance = new PreDownloadCore();
    }

    /**
     * Deletes only files ending in .tkddtmp directly inside the configured download path and
     * reports each attempt with its result; a missing or empty directory returns at once.
     */
    private void deleteTempFiles() {
        File downloadDir = new File(BgPreDownloadManager.mConfig.getDownloadPath());
        File[] list = downloadDir.listFiles();
        if (list == null || list.length == 0) {
            return;
        }

        for (File f : list) {
            if (f.getName().endsWith(".tkddtmp")) {
                boolean result = f.delete();
                EventReporter.reportFileEvent(f, result, "3");
            }

        }
    }

    /**
     * Returns false when the control role is NONE or building fails; otherwise builds the
     * downloader once, limited to one download at a time, and returns true. A failed build leaves
     * downloader null, so the next call tries again.
     */
    final boolean ensureDownloader() {
        try {
            if (BgPreDownloadManager.mConfig.getCtrlRole() == CtrlRole.NONE) {
                LogUtil.d("TGPA-PreDownloadCoreImp", "[ensureTkdDownloader]: fail by CtrlRole = NONE");
                return false;
            }
            if (this.downloader == null) {
                TkdDownloaderConfig.Builder builder = new TkdDownloaderConfig.Builder()
                        .maxDownloadCountSameTime(1);
                // An Error from these builder calls is logged and the downloader is still built,
                // without whichever of these options was not set.
                try {
                    // The configured limit is multiplied by 1024 in long arithmetic, so 512
                    // becomes 524288 with no int overflow.
                    builder.isSingleSlice(true)
                            .isAutoResumeByWiFi(BgPreDownloadManager.mConfig.isAutoResumeByWiFi())
                            .limitedSpeed(BgPreDownloadManager.mConfig.getJobLimitedSpeed() * 1024L);
                } catch (Error error) {
                    LogUtil.e("TGPA-PreDownloadCoreImp", "[PreDownloadPkg]: download sdk not support: single slice / auto resume by WiFi / limited speed config.");
                }

                this.downloader = TkdDownload.downloader(AppUtil.getAppContext(), builder.build());
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            LogUtil.e("TGPA-PreDownloadCoreImp", "[Downloader]: get fail");
            return false;
        }
    }

    /**
     * Requires twice the job's total size to fit in free storage plus what the pre-download
     * directory already holds. Example: a 500 MB job needs 1000 MB; 800 MB free and 300 MB on disk
     * give 1100 MB, so it passes.
     */
    final boolean hasEnoughSpace() {
        return job.getTotalSize() * 2L <=
                (StorageUtil.getFreeStorageSize() + FileUtil.getFileSize(new File(AppUtil.getTGPAPreDownloadDir())));
    }

    private void notifyProgress() {
        OutCallback.getInstance().onTotalProgressChange(job.getTotalProgress());
    }

    /**
     * Starts every task not yet COMPLETE or FAILED, then reconciles with the downloader's list: an
     * entry reported complete whose file exists marks the job task COMPLETE at 100 and caches it.
     * Either a failure or a completion forces a snapshot push. A failure is applied to the job
     * status first, completion only if that left the status unchanged, and listeners hear
     * FOLLOW_END only on a change.
     */
    final void startDownloads() {

        if (!ensureDownloader()) {
            return;
        }
        // Registers this core so downloader status events reach onDownloadStatusChanged.
        this.downloader.addDownloadListener(this);

        boolean hasError = false;
        boolean complete = false;

        Map<String, PreDownloadPkg> fileTasks = job.getFileTasks();
        for (Map.Entry<String, PreDownloadPkg> entry : fileTasks.entrySet()) {
            PreDownloadPkg task = entry.getValue();

            if (task.getStatus() == PreDownloadPkg.DownloadStatus.COMPLETE
                    || task.getStatus() == PreDownloadPkg.DownloadStatus.FAILED) {
                continue;
            }

            int ret = this.downloader.startDownload(task.getDownloadInfo());
            LogUtil.e("TGPA-PreDownloadCoreImp", "[tkdStartDownload]: start code: " + ret);
            // A non-zero start code marks the task FAILED.
            if (ret != 0) {
                task.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
                hasError = true;
                continue;
            }

            task.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);

        }

        List<DownloadTaskInfo> tkdTasks = this.downloader.getAllDownloadList();
        for (DownloadTaskInfo tkdInfo : tkdTasks) {
            //是否是任务列表里的任务
            PreDownloadPkg task = fileTasks.get(tkdInfo.url);
            if (task == null) {
                continue;
            }
            // A complete entry whose file is missing keeps the status the first loop gave its
            // task.
            if (tkdInfo.downloadStatus == DownloadStatus.COMPLETE) {
                String path = tkdInfo.folderPath + File.separator + tkdInfo.fileName;
                if (FileUtil.checkFileExsits(path)) {
                    LogUtil.d("TGPA-PreDownloadCoreImp", tkdInfo.fileName + " tkd down complete, and file exist");
                    task.progress = 100;
                    task.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                    model.saveCachedPkg(task);
                    complete = true;
                }
            }
        }

        if (hasError || complete) {
            notifyInfoChanged(true);
        }

        boolean changed = false;
        if (hasError) {
            changed = job.updateJobStatus(PreDownloadPkg.DownloadStatus.FAILED);
        }

        if (complete && !changed) {
            changed = job.updateJobStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
        }

        if (changed) {
            notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
        }
    }

    /**
     * Resets the job, marks the core paused, queues a pause of the downloader entries and deletes
     * temporary files at once; the pause runs later on the queue, after the reset. The listener is
     * removed only if the downloader can be obtained.
     */
    public synchronized void stop() {
        job.reset();
        paused = true;
        schedulePause();
        deleteTempFiles();
        if (!ensureDownloader()) {
            return;
        }
        downloader.removeDownloadListener(this);
    }

    /**
     * Ignores null and duplicates, so each listener is notified at most once per event.
     */
    public void addListener(IPreDownloadJobListener listener) {
        if (listener == null) {
            return;
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A null or empty list stops everything, then deletes each finished file the downloader
     * reports that still exists and reports each deletion; the downloader entries themselves stay
     * on that path. A non-empty list removes only the named job tasks.
     */
    public synchronized void deleteTasks(String[] fileNameList) {
        if (fileNameList == null || fileNameList.length <= 0) {
            //delete all
            stop();
            if (!ensureDownloader()) {
                return;
            }

            for (DownloadTaskInfo downloadTaskInfo : downloader.getAllDownloadList()) {
                String completefilepath = downloadTaskInfo.folderPath + File.separator + downloadTaskInfo.fileName;
                if (downloadTaskInfo.downloadStatus == DownloadStatus.COMPLETE && FileUtil.isFileExsits(completefilepath)) {
                    boolean del = FileUtil.deleteFile(completefilepath);
                    EventReporter.reportFileEvent(new File(completefilepath), del, "2");
                }
            }

            return;
        }

        if (!ensureDownloader()) {
            return;
        }

        for (String fileName : fileNameList) {
            // A name outside the job is skipped. A finished file the downloader knows is deleted
            // first, then the downloader entry, then the job task.
            PreDownloadPkg task = job.getTaskByFileName(fileName);
            if (task == null) {
                continue;
            }
            String url = task.getDownloadInfo().url;
            DownloadTaskInfo downloadTaskInfo = downloader.getDownload(url);
            if (downloadTaskInfo != null) {
                String completefilepath = downloadTaskInfo.folderPath + File.separator + downloadTaskInfo.fileName;
                if (downloadTaskInfo.downloadStatus == DownloadStatus.COMPLETE && FileUtil.isFileExsits(completefilepath)) {
                    boolean del = FileUtil.deleteFile(completefilepath);
                    EventReporter.reportFileEvent(new File(completefilepath), del, "2");
                }
            }
            downloader.deleteDownload(url);
            job.removeTask(fileName);
        }

    }

    public void fetchJob() {
        // No fetch while unfinished tasks remain. A task of its own has no delegate, so a plain
        // fetch chains no download and a fetch already queued keeps its own.
        if (job.hasUnfinishedTasks()) {
            return;
        }

        taskQueue.post(new FetchTask(this));

    }

    public void removeListener(IPreDownloadJobListener listener) {
        listeners.remove(listener);
    }

    public String getJobInfoString() {
        return job.toJson();
    }

    /**
     * Reads the cached info only while the job has no tasks and the core has never been paused;
     * otherwise serializes the in-memory job.
     */
    public String getBgPreDownloadInfo() {
        if (!job.hasTasks() && !paused) {
            return model.getBgPreDownloadFromCache();
        }
        // 如果bg download还在运行，必须从memory里面取值
        LogUtil.d("TGPA-PreDownloadCoreImp", "[getBgPreDownloadFromCache]: turn to get from memory.");
        return getJobInfoString();
    }

    public PreDownloadJobInfo getJobInfo() {
        return PreDownloadJobInfo.convertFrom(job);
    }

    /**
     * Posts the shared download task with no fetch in front of it, so it returns early unless a
     * job has already been fetched.
     */
    public synchronized void startDownloadTask() {
        taskQueue.post(downloadTask);
        paused = true;
    }

    /**
     * With no unfinished tasks, fetches first and chains the download through the fetch task's
     * delegate, which FetchJobCallback posts on success; otherwise it downloads at once.
     */
    public synchronized void scheduleFetchOrDownload() {
        if (!job.hasUnfinishedTasks()) {
            fetchTask.setDelegate(downloadTask);
            taskQueue.post(fetchTask);
        } else {
            taskQueue.post(downloadTask);
        }
    }

    public synchronized void schedulePause() {
        taskQueue.post(pauseTask);
    }

    /**
     * Ignores null arguments and does nothing when the downloader is unavailable; a URL outside
     * the job is removed from the downloader.
     */
    @Override
    public void onDownloadStatusChanged(DownloadStatus downloadStatus, DownloadTaskInfo downloadTaskInfo) {
        if (downloadTaskInfo == null || downloadStatus == null || !ensureDownloader()) {
            return;
        }

        try {
            PreDownloadPkg task = job.getTaskByUrl(downloadTaskInfo.url);

            if (task == null) {
                //是其他任务的遗留任务，直接删除
                downloader.deleteDownload(downloadTaskInfo.url);
                LogUtil.w("TGPA-PreDownloadCoreImp", "[onDownloadStatusChanged]: task not in PreDownloadJob :" + downloadTaskInfo.fileName + " deleted.");
                return;
            }

            LogUtil.debug("TGPA-PreDownloadCoreImp[onDownloadStatusChanged]: fileName: %s; status: %s; progress: %s; speed: %s",
                    downloadTaskInfo.fileName, downloadStatus, downloadTaskInfo.progress,
                    StorageUtil.formatSize(downloadTaskInfo.speed));

            // Only COMPLETE and FAILED force a snapshot push; the other statuses are throttled to
            // one push per second by notifyInfoChanged.
            boolean isForceNotify = true;
            String errorCode = downloadTaskInfo.errorDetail != null ? String.valueOf(downloadTaskInfo.errorDetail.errCode) : "";
            switch (downloadStatus) {
                // CREATE records progress and size without touching the progress trail.
                case CREATE:
                    task.progress = downloadTaskInfo.progress;
                    task.downloadedSize = downloadTaskInfo.downloadedSize;
                    task.setStatus(PreDownloadPkg.DownloadStatus.CREATED);
                    isForceNotify = false;
                    break;
                case START:
                    task.progressBuilder.append("_").append(downloadTaskInfo.progress);
                    task.progressStatBuilder.append("_").append("s");
                    task.setStatus(PreDownloadPkg.DownloadStatus.START);
                    task.progress = downloadTaskInfo.progress;
                    task.downloadedSize = downloadTaskInfo.downloadedSize;
                    notifyProgress();
                    EventReporter.reportEvent("0",task, "", downloadTaskInfo.speed, "1", errorCode, "");
                    isForceNotify = false;
                    break;
                case COMPLETE:
                    task.progressBuilder.append("_").append(downloadTaskInfo.progress);
                    task.progress = downloadTaskInfo.progress;
                    task.downloadedSize = downloadTaskInfo.downloadedSize;
                    task.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);

                    boolean eventResult;
                    // The downloaded file is checked against the task's MD5, compared
                    // case-insensitively; a null or different hash deletes the file and turns the
                    // task to FAILED with the error code set here.
                    File file = new File(task.getDownloadInfo().folderPath, task.getDownloadInfo().fileName);
                    String md5 = FileUtil.calcMD5(file);
                    if (md5 != null && md5.equalsIgnoreCase(task.getMd5())) {
                        task.progressStatBuilder.append("_").append("c");
                        eventResult = true;
                        errorCode="";
                    } else {
                        LogUtil.d("TGPA-PreDownloadCoreImp", "[onDownloadStatusChanged]: " + downloadTaskInfo.fileName
                                + " download complete. but md5 is error,so delete.");
                        file.delete();
                        eventResult = false;
                        task.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
                        task.progressStatBuilder.append("_").append("f");
                        errorCode = "-1002";
                    }
                    model.saveCachedPkg(task);
                    notifyProgress();
                    EventReporter.reportEvent("0",task, "", downloadTaskInfo.speed, eventResult ? "1" : "0", errorCode, "");
                    break;
                // PROGRESS saves the task and updates total progress only when the percentage
                // changed, so repeated events at one value update only status and size.
                case PROGRESS:
                    task.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                    task.downloadedSize = downloadTaskInfo.downloadedSize;
                    if (task.progress != downloadTaskInfo.progress) {
                        task.progress = downloadTaskInfo.progress;
                        notifyProgress();
                        //每隔10%记录一次
                        if (downloadTaskInfo.progress % 10 == 0 ||
                                downloadTaskInfo.progress > task.lastRecordedProgress + 10) {
                            // After 20, a 25 is skipped, 30 is recorded by the modulo test, and a
                            // jump to 31 is recorded by the second test.
                            task.lastRecordedProgress = downloadTaskInfo.progress;
                            task.progressBuilder.append("_").append(downloadTaskInfo.progress);
                            task.progressStatBuilder.append("_").append("d");
                        }
                        model.saveCachedPkg(task);
                    }
                    isForceNotify = false;
                    break;
                case PAUSE:
                    task.progressBuilder.append("_").append(downloadTaskInfo.progress);
                    task.progressStatBuilder.append("_").append("p");
                    task.progress = downloadTaskInfo.progress;
                    task.downloadedSize = downloadTaskInfo.downloadedSize;
                    task.setStatus(PreDownloadPkg.DownloadStatus.PAUSE);
                    model.saveCachedPkg(task);
                    notifyProgress();
                    EventReporter.reportEvent("0",task, "", downloadTaskInfo.speed, "1", errorCode, "");
                    isForceNotify = false;
                    break;
                case FAILED:
                    LogUtil.e("TGPA-PreDownloadCoreImp", downloadTaskInfo.fileName + " download failed!!!  " + errorCode);
                    task.progressBuilder.append("_").append(downloadTaskInfo.progress);
                    task.progressStatBuilder.append("_").append("f");
                    task.progress = downloadTaskInfo.progress;
                    task.downloadedSize = downloadTaskInfo.downloadedSize;
                    task.reason = errorCode;
                    task.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
                    model.saveCachedPkg(task);
                    notifyProgress();
                    EventReporter.reportEvent("0",task, "", downloadTaskInfo.speed, "0", errorCode, "");
                    break;
                default:
                    isForceNotify = false;
                    break;
            }
            notifyInfoChanged(isForceNotify);
            notifyFileStatus(task.getStatus(), task);

            // The job status is derived from this task's status; listeners hear it only when
            // updateJobStatus reports a change.
            if (job.updateJobStatus(task.getStatus())) {
                notifyJobStatus(job.getStatus(), job);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

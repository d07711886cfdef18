/*
 * Holds one pre-download job built from a server reply: its package tasks, indexed both by URL and
 * by file name, plus a job status, end reason, retry interval, server download switch and summed
 * size. fromJson parses the job and its pkgList and also writes the job's speed limit into the
 * shared config. As tasks report new states, updateJobStatus folds them into the job status and
 * says whether it changed, while toJson and getTotalProgress summarise the tasks for callers.
 * Nothing here is synchronised, so callers must serialise access.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.EndReason;
import com.belmeno.tgpa.bgdownload.PreDownloadJobStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreDownloadJob {

    /**
     * Primary task index keyed by download URL; toJson's fileList follows this map's iteration
     * order, which is not fixed.
     */
    private final HashMap<String, PreDownloadPkg> fileTasks = new HashMap<>(8);
    /**
     * Second index keyed by file name; addTask and removeTask keep it in step with fileTasks, and
     * removeTask looks tasks up through it.
     */
    private final HashMap<String, PreDownloadPkg> fileTasksByName = new HashMap<>(8);

    private EndReason endReason;
    private String errorDetail;
    private PreDownloadJobStatus status;
    private boolean allowDownload; //对应服务器返回的isDownload字段，由服务器端控制是否允许下载
    private int retryInterval; //重试间隔，对应服务器返回的retryIntervalTime字段
    /**
     * Sum of task file sizes, raised in addTask, lowered in removeTask and zeroed by reset; toJson
     * does not read it and sums the sizes itself.
     */
    private long totalSize;

    /**
     * Package-private, so outside this package jobs come from fromJson; reset sets the starting
     * state of JOB_CREATE with end reason NONE.
     */
    PreDownloadJob() {
        reset();
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public void setEndReason(EndReason reason) {
        this.endReason = reason;
    }

    public void setStatus(PreDownloadJobStatus state) {
        this.status = state;
    }

    public void addTask(PreDownloadPkg task) {
        this.totalSize += task.getFileSize();
        // The same task object goes into both maps, so it is reachable by URL and by file name; a
        // key already present is replaced.
        fileTasks.put(task.getDownloadInfo().url, task);
        fileTasksByName.put(task.getDownloadInfo().fileName, task);
    }

    public PreDownloadPkg getTaskByFileName(String fileName) {
        return this.fileTasksByName.get(fileName);
    }

    public void setAllowDownload(boolean allowDownload) {
        this.allowDownload = allowDownload;
    }

    /**
     * 需要注意：这是一个互斥操作！调用方为调用方自己保证线程安全
     */
    public boolean updateJobStatus(PreDownloadPkg.DownloadStatus updateTaskState) {
        // Maps one task's new state to a job status and returns true only when the status actually
        // changes, so callers can report each transition once. A state other than the four handled
        // leaves the status as it is and returns false.
        LogUtil.debug("[tryUpdateJobStatus]: current: %s new: %s", this.status, updateTaskState);
        PreDownloadJobStatus newStatus = this.status;

        switch (updateTaskState) {

            case PROGRESS:
                // The first progress after info fetch or a pause gives DOWNLOAD_START; later
                // progress, or progress from another status such as JOB_CREATE, gives
                // DOWNLOAD_PROGRESS. E.g. from INFO_FETCH_END, three PROGRESS calls return true
                // (START), true (PROGRESS), then false.
                newStatus = (status == PreDownloadJobStatus.INFO_FETCH_END ||
                        status == PreDownloadJobStatus.DOWNLOAD_PAUSE) ?
                                PreDownloadJobStatus.DOWNLOAD_START :
                                PreDownloadJobStatus.DOWNLOAD_PROGRESS;
                // endReason is cleared even when the call ends up returning false.
                endReason = EndReason.NONE;
                break;

            case PAUSE:
                // 当前没有任何任务处于下载中时，更新状态为暂停
                boolean allTaskPaused = true;

                // 遍历查询当前是否存在下载中的任务，存在则不暂停
                for (Map.Entry<String, PreDownloadPkg> entry : fileTasks.entrySet()) {
                    PreDownloadPkg task = entry.getValue();
                    // One task still downloading keeps the job out of DOWNLOAD_PAUSE; a job with
                    // no tasks at all does pause.
                    if (task.getStatus() == PreDownloadPkg.DownloadStatus.PROGRESS) {
                        allTaskPaused = false;
                        break;
                    }
                }

                if(allTaskPaused) {
                    endReason = EndReason.NONE;
                    newStatus = PreDownloadJobStatus.DOWNLOAD_PAUSE;
                }
                break;

            case FAILED:
                // 无论任务是成功或失败，只要当前所有任务均不处于等待中或者下载中，则置为Finished状态
                boolean allTaskFinished = true;

                // A task in any state but COMPLETE or FAILED keeps the job open; a job with no
                // tasks ends at once with DOWNLOAD_ERROR.
                for (Map.Entry<String, PreDownloadPkg> entry : fileTasks.entrySet()) {
                    PreDownloadPkg task = entry.getValue();
                    PreDownloadPkg.DownloadStatus status = task.getStatus();
                    if (status != PreDownloadPkg.DownloadStatus.COMPLETE &&
                            status != PreDownloadPkg.DownloadStatus.FAILED) {
                        allTaskFinished = false;
                        break;
                    }
                }

                if (allTaskFinished) {
                    // Reached from a FAILED report, so the end reason is DOWNLOAD_ERROR even when
                    // every other task completed.
                    endReason = EndReason.DOWNLOAD_ERROR;
                    newStatus = PreDownloadJobStatus.FOLLOW_END;
                }
                break;

            case COMPLETE:
                boolean allTaskComplete = true;
                boolean oneTaskFailed = false;

                for (Map.Entry<String, PreDownloadPkg> entry : fileTasks.entrySet()) {
                    PreDownloadPkg task = entry.getValue();
                    PreDownloadPkg.DownloadStatus status = task.getStatus();

                    // oneTaskFailed only matters when the loop runs to the end, because after a
                    // break allTaskComplete is false and nothing changes.
                    if (status == PreDownloadPkg.DownloadStatus.FAILED) {
                        oneTaskFailed = true;
                    }

                    if (status != PreDownloadPkg.DownloadStatus.COMPLETE &&
                            status != PreDownloadPkg.DownloadStatus.FAILED) {
                        allTaskComplete = false;
                        break;
                    }
                }
                // 存在任务失败则当前下载结束原因为下载错误
                if (allTaskComplete) {
                    // E.g. tasks COMPLETE, COMPLETE, FAILED give FOLLOW_END with DOWNLOAD_ERROR;
                    // three COMPLETE give DOWNLOAD_COMPLETE; any task still in another state
                    // leaves the status unchanged.
                    if (oneTaskFailed) {
                        endReason = EndReason.DOWNLOAD_ERROR;
                        newStatus = PreDownloadJobStatus.FOLLOW_END;
                    } else {
                        endReason = EndReason.DOWNLOAD_COMPLETE;
                        newStatus = PreDownloadJobStatus.FOLLOW_END;
                    }
                }
                break;

        }

        if (newStatus == this.status) {
            return false;
        } else {
            this.status = newStatus;
            return true;
        }
    }

    public EndReason getEndReason() {
        return endReason;
    }

    public PreDownloadPkg getTaskByUrl(String url) {
        return fileTasks.get(url);
    }

    /**
     * Returns the live map, not a copy; changes made through it bypass fileTasksByName and
     * totalSize.
     */
    public HashMap<String, PreDownloadPkg> getFileTasks() {
        return this.fileTasks;
    }

    public void removeTask(String fileName) {
        // Removal goes by file name, then drops the same task from the URL map and its size from
        // totalSize; an unknown name changes nothing.
        PreDownloadPkg pkg = fileTasksByName.remove(fileName);
        if(pkg != null) {
            fileTasks.remove(pkg.getDownloadInfo().url);
            this.totalSize -= pkg.getFileSize();
        }
    }

    public PreDownloadJobStatus getStatus() {
        return this.status;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    /**
     * Missing isDownload gives false and missing retryIntervalTime gives 0, but a missing pkgList
     * throws JSONException. Each pkgList entry is parsed by PreDownloadPkg.fromJson and added with
     * addTask.
     */
    public static PreDownloadJob fromJson(JSONObject jobInfo) throws JSONException {
        PreDownloadJob job = new PreDownloadJob();
        job.setAllowDownload(jobInfo.optBoolean("isDownload"));
        long maxSpeedServer = jobInfo.optLong("maxSpeed", 0);
        long maxSpeedLimited = BgPreDownloadManager.mConfig.getLimitedSpeed();

        // 取速度小的那个作为极限速度；
        // 若其中一方配置值为0，则取另一方的配置值。
        long taskMaxSpeed = (maxSpeedServer == 0 || maxSpeedLimited == 0) ? Math.max(maxSpeedServer, maxSpeedLimited) : Math.min(maxSpeedServer, maxSpeedLimited);
        // A negative result, possible when one side is negative, becomes 100. The value is the
        // job's limit; the config's own limit stays for the next fromJson.
        if(taskMaxSpeed < 0){
            taskMaxSpeed = 100;
        }
        // Worked values: server 300 and config 200 give 200; server 500 and config 0 give 500;
        // both 0 give 0. The result is stored in the shared config, so creating a job changes its
        // job-level limit.
        BgPreDownloadManager.mConfig.setJobLimitedSpeed(taskMaxSpeed);
        job.setRetryInterval(jobInfo.optInt("retryIntervalTime"));
        JSONArray pkgListArray = jobInfo.getJSONArray("pkgList");
        for (int i = 0; i < pkgListArray.length(); i++) {
            // Each element is cast to JSONObject; a non-object entry throws ClassCastException
            // rather than JSONException.
            JSONObject pkgData = (JSONObject) pkgListArray.get(i);
            job.addTask(PreDownloadPkg.fromJson(pkgData));
        }
        return job;

    }

    /**
     * Builds the summary sent to callers: needBgPreDownload is 1 when some task is neither FAILED
     * nor COMPLETE and has nonzero size, totalSize is recomputed from the tasks, and fileList
     * holds each task's own JSON.
     */
    public String toJson() {
        String tmpJson;
        try {
            JSONObject info  = new JSONObject();
            boolean needBgPreDownload = false;
            JSONArray fileList = new JSONArray();
            long totalSize = 0;
            for (Map.Entry<String, PreDownloadPkg> entry : fileTasks.entrySet()) {
                PreDownloadPkg pkg =  entry.getValue();
                if (pkg.getStatus() != PreDownloadPkg.DownloadStatus.FAILED
                        && pkg.getStatus() != PreDownloadPkg.DownloadStatus.COMPLETE
                        && pkg.getFileSize() != 0) {
                    needBgPreDownload = true;
                }
                totalSize += pkg.getFileSize();
                fileList.put(pkg.toJson());
            }
            info.put("needBgPreDownload", needBgPreDownload ? 1 : 0);
            info.put("totalSize", totalSize);
            info.put("fileList", fileList);
            tmpJson = info.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the caller receives this marker string instead of JSON.
            tmpJson = "init_BgPreDownloadInfo";
        }
        return tmpJson;
    }

    /**
     * Averages task progress with integer division, counting FAILED tasks as 100. E.g. tasks at
     * FAILED, 40 and 0 give (100 + 40 + 0) / 3 = 46. Returns -1 when there are no tasks, which
     * also keeps the division from dividing by zero.
     */
    public int getTotalProgress() {
        if (!hasTasks()) {
            return -1;
        }
        // 获取总进度要将失败任务视为已完成
        int taskCount = fileTasks.size();
        int totalProgress = 0;
        for (Map.Entry<String, PreDownloadPkg> entry : fileTasks.entrySet()) {
            PreDownloadPkg task = entry.getValue();
            if(task.getStatus().equals(PreDownloadPkg.DownloadStatus.FAILED)){
                totalProgress += 100;
            }else {
                totalProgress += task.progress;
            }
        }
        int res = totalProgress / taskCount;

        LogUtil.i("TGPA-PreDownloadJobInfo", "getTotalProgress: " + res);
        return res;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    /**
     * True while any task is in a state other than COMPLETE or FAILED; false for a job with no
     * tasks.
     */
    public boolean hasUnfinishedTasks() {
        for (Map.Entry<String, PreDownloadPkg> entry : fileTasks.entrySet()) {
            PreDownloadPkg task = entry.getValue();
            PreDownloadPkg.DownloadStatus status = task.getStatus();
            if (status != PreDownloadPkg.DownloadStatus.COMPLETE &&
                    status != PreDownloadPkg.DownloadStatus.FAILED) {
                return true;
            }
        }
        return false;
    }

    public boolean isAllowDownload() {
        return this.allowDownload;
    }

    public boolean hasTasks() {
        return fileTasks.size() > 0;
    }

    /**
     * Empties both indexes and restores the starting status, end reason, error detail and size;
     * allowDownload and retryInterval keep their values.
     */
    public void reset() {
        fileTasks.clear();
        fileTasksByName.clear();
        this.endReason = EndReason.NONE;
        this.errorDetail = "";
        this.status = PreDownloadJobStatus.JOB_CREATE;
        this.totalSize = 0;
    }

    @Override
    public String toString() {
        return "PreDownloadJob{" +
                "fileTasks=" + fileTasks +
                ", endReason=" + endReason +
                ", errorDetail='" + errorDetail + '\'' +
                ", status=" + status +
                ", totalSize=" + totalSize +
                ", isAllowDownload=" + allowDownload +
                '}';
    }
}

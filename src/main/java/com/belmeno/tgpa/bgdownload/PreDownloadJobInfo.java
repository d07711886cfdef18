/*
 * Builds a snapshot of a PreDownloadJob for callers: convertFrom turns each package in the job's
 * file-task map into a PreDownloadPkgInfo and stores them with the job's end reason, status, retry
 * interval and JSON form. Fields are public and mutable, and the package list is a new list, so
 * later changes to the job's map do not alter a snapshot already returned.
 */
package com.belmeno.tgpa.bgdownload;

import com.belmeno.tgpa.bgdownload.core.PreDownloadJob;
import com.belmeno.tgpa.bgdownload.core.PreDownloadPkg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** 下载任务信息 */
@Keep
public class PreDownloadJobInfo {
    /** 结束原因 */
    public EndReason endReason;
    /** {@link PreDownloadJob#getRetryInterval()} */
    public int retryDelaySeconds;
    /** 任务摘要 */
    public String jobSummary;
    /** 下载的任务列表 */
    public List<PreDownloadPkgInfo> fileTasks;
    /** 任务状态 */
    public PreDownloadJobStatus status;

    /**
     * Private, so convertFrom is the only way to build an instance.
     */
    private PreDownloadJobInfo(
            List<PreDownloadPkgInfo> packages, EndReason reason, PreDownloadJobStatus status, int retryInterval, String summary) {
        this.fileTasks = packages;
        this.endReason = reason;
        this.status = status;
        this.retryDelaySeconds = retryInterval;
        this.jobSummary = summary;
    }

    /**
     * 转换
     *
     * @param src {@link PreDownloadJob}
     * @return {@link PreDownloadJobInfo}
     */
    public static PreDownloadJobInfo convertFrom(PreDownloadJob src) {
        // List order follows the iteration order of the map returned by getFileTasks.
        Collection<PreDownloadPkg> srcPkgs = src.getFileTasks().values();
        // Presized to the package count so adding never has to grow it.
        List<PreDownloadPkgInfo> list = new ArrayList<>(srcPkgs.size());
        for (PreDownloadPkg pkg : srcPkgs) {
            list.add(PreDownloadPkgInfo.convertFrom(pkg));
        }

        // jobSummary is the job's JSON taken at this moment and is not refreshed later.
        return new PreDownloadJobInfo(list, src.getEndReason(), src.getStatus(), src.getRetryInterval(), src.toJson());
    }

    /** 文件下载信息 */
    @Keep
    public static class PreDownloadPkgInfo {
        /** 文件名称 */
        public String fileName;
        /** 文件大小 */
        public long fileSize;
        /** 文件 MD5 */
        public String md5;
        /** 已下载大小 */
        public long downloadSize;
        /** 进度 */
        public int progress;
        /** 文件夹路径 */
        public String folderPath;
        /** 下载状态 */
        public PreDownloadPkg.DownloadStatus status;
        /** 错误码 */
        public String errorCode;

        /**
         * error is stored as errorCode.
         */
        public PreDownloadPkgInfo(String name, long size, String md5, long downloadSize, int progress, String path, PreDownloadPkg.DownloadStatus status, String error) {
            // Assigns every argument as given, with no null or range checks, so sizes and progress
            // are whatever the source reports.
            this.fileName = name;
            this.fileSize = size;
            this.md5 = md5;
            this.downloadSize = downloadSize;
            this.progress = progress;
            this.folderPath = path;
            this.status = status;
            this.errorCode = error;
        }

        /**
         * 转换
         *
         * @param src {@link PreDownloadPkg}
         * @return {@link PreDownloadPkgInfo}
         */
        public static PreDownloadPkgInfo convertFrom(PreDownloadPkg src) {
            // src.reason is passed as the error code.
            return new PreDownloadPkgInfo(
                    src.getDownloadInfo().fileName,
                    src.getFileSize(),
                    src.getMd5(),
                    src.downloadedSize,
                    src.progress,
                    src.getDownloadInfo().folderPath,
                    src.getStatus(),
                    src.reason
            );
        }
    }
}

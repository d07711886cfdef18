package com.belmeno.tgpa.bgdownload;

import com.belmeno.tgpa.bgdownload.core.PreDownloadPkg;

/** 下载监听 */
@Keep
public interface IPreDownloadJobListener {

    /**
     * 任务状态变化
     *
     * @param status {@link PreDownloadJobStatus}
     * @param job {@link PreDownloadJobInfo}
     */
    void onPreDownloadJobStatusChange(PreDownloadJobStatus status, PreDownloadJobInfo job);

    /**
     * 文件状态变化
     *
     * @param status {@link PreDownloadPkg.DownloadStatus}
     * @param pkg {@link PreDownloadJobInfo.PreDownloadPkgInfo}
     */
    void onPreDownloadFileStatusChange(PreDownloadPkg.DownloadStatus status, PreDownloadJobInfo.PreDownloadPkgInfo pkg);
}

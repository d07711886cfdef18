package com.belmeno.tgpa.bgdownload;

/**
 * 下载任务状态
 */
@Keep
public enum PreDownloadJobStatus {
    /** job 创建 */
    JOB_CREATE,
    /** 开始获取服务器下载 task list */
    INFO_FETCH_START,
    /** 结束 task list 获取 */
    INFO_FETCH_END,
    /** 开始下载 */
    DOWNLOAD_START,
    /** 暂停下载 */
    DOWNLOAD_PAUSE,
    /** 下载进度 */
    DOWNLOAD_PROGRESS,
    /** 跟随结束 */
    FOLLOW_END
}

package com.belmeno.tgpa.bgdownload;

/**
 * 结束原因
 */
@Keep
public enum EndReason {
    /** no reason */
    NONE,
    /** No Task */
    NO_TASKS,
    /** Task 获取失败 */
    FETCH_TASKS_FAIL,
    /** 配置不允许 */
    NO_ALLOW,
    /** 重试延时 */
    DELAY_RETRY,
    /** 空间不够 */
    NO_SPACE,
    /** 网络不满足 */
    INCORRECT_NETWORK,
    /** 下载失败 */
    DOWNLOAD_ERROR,
    /** 下载完成 */
    DOWNLOAD_COMPLETE
}

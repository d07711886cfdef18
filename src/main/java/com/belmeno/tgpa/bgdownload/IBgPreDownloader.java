package com.belmeno.tgpa.bgdownload;

/** 下载接口 */
@Keep
public interface IBgPreDownloader {

    /**
     * 删除下载的文件
     *
     * @param filePaths 要删除的文件
     */
    void cleanPreDownloadFile(String[] filePaths);

    /** 关闭 */
    void destroy();

    /**
     * task list
     *
     * @return {@link PreDownloadJobInfo}
     */
    PreDownloadJobInfo getTasks();

    /**
     * 初始化
     *
     * @param config config {@link PreDownloadConfig}
     * @return 是否成功
     */
    boolean init(PreDownloadConfig config);

    /**
     * 查询任务
     *
     * @param detail 是否要详细信息
     * @return 任务信息字符串，detail 为 true 时为详细信息
     */
    String queryTask(boolean detail);

    /**
     * 注册监听
     *
     * @param listener {@link IPreDownloadJobListener}
     */
    void registerDownloadStatusListener(IPreDownloadJobListener listener);

    /**
     * callback
     *
     * @param callback {@link IBgPreDownloadCallback}
     */
    void setBgPreDownloadCallback(IBgPreDownloadCallback callback);

    /** 开始下载 */
    void start();

    /** 停止下载 */
    void stop();

    /**
     * 取消注册
     *
     * @param listener {@link IPreDownloadJobListener}
     */
    void unregisterDownloadStatusListener(IPreDownloadJobListener listener);

    /** 更新 task 信息 */
    void updateTask();
}

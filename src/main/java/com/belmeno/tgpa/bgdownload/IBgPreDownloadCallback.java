package com.belmeno.tgpa.bgdownload;

import java.util.HashMap;

/** 状态回调接口 */
@Keep
public interface IBgPreDownloadCallback {

    /**
     * 游戏内预下载上报
     *
     * @param map 数据
     */
    void reportInGamePreDownload(HashMap<String, String> map);

    /**
     * 通知当前后台下载信息
     *
     * @param cachedData 下载信息
     */
    void notifyCurrentBgDownloadInfo(String cachedData);

    /**
     * 通知下载进度
     *
     * @param progress 进度
     */
    void onTotalProgressChange(int progress);
}

/*
 * Exposes the background pre-download API as a single instance that forwards nearly every call to
 * the PreDownloadCore singleton, with the status callback handed to OutCallback instead. The
 * shared static mConfig holds the active settings, and init replaces it with a checked copy only
 * when the new config's control role ranks at least as high as the stored one.
 */
package com.belmeno.tgpa.bgdownload;

import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;
import com.belmeno.tgpa.bgdownload.core.PreDownloadCore;
import com.belmeno.tgpa.bgdownload.crashsight.OutCallback;

import java.io.File;

/**
 * 后台预下载管理类。
 */
@Keep
public class BgPreDownloadManager implements IBgPreDownloader {

    public static final String TAG = "TGPA-BgPreDownloadManager";

    /** 管理类的配置项，建议用户先使用 {@link #init(PreDownloadConfig)} 方法初始化管理类的配置 */
    public static PreDownloadConfig mConfig;

    static {
        // Set at class load so init always has a role to compare against; the default role is
        // NONE, the lowest ordinal, so a first init with any role passes the priority check.
        mConfig = PreDownloadConfig.createDefault();
    }

    private BgPreDownloadManager() {
    }

    /**
     * 必要的检查
     *
     * <p> 包括 非空检查，下载目录创建等
     *
     * @param config {@link PreDownloadConfig}
     * @return 是否检查通过
     */
    private static boolean checkInit(PreDownloadConfig config) {
        // Checks run in order, so the directory is only created or checked once the path is known
        // to be non-empty.
        if (config == null) {
            LogUtil.e(TAG, "[checkInit]: init fail, config is null!");
            return false;
        } else if (StringUtil.isEmpty(config.getDownloadPath())) {
            LogUtil.e(TAG, "[checkInit]: init fail, downloadPath is empty!");
            return false;
        } else if (!FileUtil.createOrExistsDir(new File(config.getDownloadPath()))) {
            LogUtil.e(TAG, "[checkInit]: init fail, downloadPath: " + config.getDownloadPath() + " create fail.");
            return false;
        }
        return true;
    }

    /**
     * get instance
     *
     * @return {@link BgPreDownloadManager}
     */
    public static BgPreDownloadManager getInstance() {
        // The holder class is initialised on the first call, which the JVM does once and
        // thread-safely.
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void cleanPreDownloadFile(String[] names) {
        PreDownloadCore.getInstance().deleteTasks(names);
    }

    @Override
    public void destroy() {
        PreDownloadCore.getInstance().stop();
    }

    @Override
    public PreDownloadJobInfo getTasks() {
        return PreDownloadCore.getInstance().getJobInfo();
    }

    @Override
    public synchronized boolean init(PreDownloadConfig config) {
        // Roles rank by enum ordinal, NONE < ROM < MYSELF < GAME, so after a GAME config a ROM
        // config is rejected, while MYSELF replaces ROM.
        if (!config.getCtrlRole().isHigherOrEqualPriority(mConfig.getCtrlRole())) {
            LogUtil.w(TAG, "[init]: control priority is lower than: " + mConfig.getCtrlRole());
            return false;
        }

        // Storing a copy keeps later setter calls on the caller's object from changing mConfig;
        // the copy restarts jobLimitedSpeed at limitedSpeed, and if the check fails mConfig stays
        // as it was.
        PreDownloadConfig cfg = PreDownloadConfig.copy(config);
        if (checkInit(cfg)) {
            mConfig = cfg;
            LogUtil.d(TAG, "[init]: " + mConfig);
            return true;
        }
        return false;
    }

    @Override
    public String queryTask(boolean detail) {
        return detail ? PreDownloadCore.getInstance().getBgPreDownloadInfo() :
                PreDownloadCore.getInstance().getJobInfoString();
    }

    @Override
    public void registerDownloadStatusListener(IPreDownloadJobListener listener) {
        PreDownloadCore.getInstance().addListener(listener);
    }

    @Override
    public void setBgPreDownloadCallback(IBgPreDownloadCallback downloadCallback) {
        OutCallback.setDelegate(downloadCallback);
    }

    @Override
    public void start() {
        PreDownloadCore.getInstance().startDownloadTask();
    }

    /**
     * 以跟随模式启动
     */
    public void startFollow() {
        PreDownloadCore.getInstance().scheduleFetchOrDownload();
    }

    @Override
    public void stop() {
        PreDownloadCore.getInstance().schedulePause();
    }

    @Override
    public void unregisterDownloadStatusListener(IPreDownloadJobListener listener) {
        PreDownloadCore.getInstance().removeListener(listener);
    }

    @Override
    public void updateTask() {
        PreDownloadCore.getInstance().fetchJob();
    }

    private static class SingletonHolder {
        private static final BgPreDownloadManager INSTANCE = new BgPreDownloadManager();
    }
}

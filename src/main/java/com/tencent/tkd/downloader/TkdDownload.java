package com.tencent.tkd.downloader;

import android.content.Context;

import com.tencent.tkd.downloader.manager.TaskManager;

public final class TkdDownload {

    private static TaskManager instance;

    private TkdDownload() {
    }

    /**
     * The one downloader of the process. Each call hands it the given config, which applies to
     * the files started after it.
     */
    public static synchronized ITkdDownloader downloader(Context context, TkdDownloaderConfig config) {
        if (instance == null) {
            instance = new TaskManager();
        }
        instance.init(context.getApplicationContext(), config);
        return instance;
    }
}

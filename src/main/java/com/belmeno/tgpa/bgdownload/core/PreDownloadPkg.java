/*
 * Models one file to pre-download: the constructor builds the download request from a name, URL
 * and size, puts it under the shared config's download folder, and starts the file at CREATED. Its
 * status, progress and report buffers change over time while it downloads. fromJson builds an
 * instance from a task entry, and toJson writes a short summary of its current state.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.tencent.tkd.downloader.DownloadInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PreDownloadPkg {

    private final DownloadInfo info;
    private DownloadStatus status;
    private final String md5;
    public int progress;
    public StringBuilder progressBuilder;
    public StringBuilder progressStatBuilder;
    public long downloadedSize;
    public int lastRecordedProgress;
    public String reason;
    public String extra;

    /**
     * The folder path is read from the manager's shared config, so that config must be loaded
     * first. The folder is then fixed for this package even if the config changes later.
     */
    public PreDownloadPkg(String fileName, String md5, String url, long size, boolean canDownloadOnMobileNet) {
        info = new DownloadInfo.Builder(url)
                .fileSize(size)
                .fileName(fileName)
                .mobileCanDownload(canDownloadOnMobileNet)
                .folderPath(BgPreDownloadManager.mConfig.getDownloadPath())
                .build();
        // The md5 is kept here beside the download request and goes into reports and toJson.
        this.md5 = md5;
        this.status = DownloadStatus.CREATED;

        // Both buffers start empty; reports send their text as the "progress" and "progressStat"
        // fields.
        progressBuilder = new StringBuilder();
        progressStatBuilder = new StringBuilder();
    }

    /**
     * getString and getLong throw JSONException when "pkg", "md5", "url" or "size" is missing, so
     * a partial entry gives no package at all. Whether mobile data is allowed comes from the
     * shared config, not from the entry.
     */
    public static PreDownloadPkg fromJson(JSONObject jsonObject) throws JSONException {
        String fileName = jsonObject.getString("pkg");
        String md5 = jsonObject.getString("md5");
        String url = jsonObject.getString("url");
        long size = jsonObject.getLong("size");

        return new PreDownloadPkg(fileName, md5, url, size, BgPreDownloadManager.mConfig.isCanMobileNet());
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getFileName() {
        return info.fileName;
    }

    public DownloadInfo getDownloadInfo() {
        return info;
    }

    /**
     * The keys written here ("fileName", "fileSize", …) are not the ones fromJson reads ("pkg",
     * "size", …), so this output can't be fed back into fromJson. Any JSONException is printed,
     * and the fields written before it stay in the result.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("fileSize", info.fileSize);
            json.put("progress", progress);
            // The enum is stored as an object, and org.json writes it by its name, for example
            // "PAUSE".
            json.put("downloadStatus", status);
            json.put("md5", md5);
            json.put("fileName", info.fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getMd5() {
        return md5;
    }

    public long getFileSize() {
        return info.fileSize;
    }

    /**
     * The int code is not the ordinal. Reports use ordinal(), so FAILED goes out as 0, not -1, and
     * PAUSE as 4, not 3.
     */
    public enum DownloadStatus {
        FAILED(-1),
        CREATED(0),
        START(1),
        PROGRESS(2),
        PAUSE(3),
        COMPLETE(4);

        private int status;

        DownloadStatus(int status) {
            this.status = status;
        }
    }
}

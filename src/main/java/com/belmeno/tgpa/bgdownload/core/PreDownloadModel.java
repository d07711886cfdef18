/*
 * Keeps a job's file state on disk and in shared preferences and starts server requests.
 * requestJob posts a RequestTask onto the pre-download thread; when the reply parses, cacheJobInfo
 * records the job's file names and marks any task whose file is already on disk as complete.
 * saveCachedPkg stores each package's JSON under its file name, and getBgPreDownloadFromCache
 * later joins the entries for the recorded names into one summary, rechecking completed files
 * against the disk.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预加载类
 *
 */
public class PreDownloadModel {

    /**
     * Paks folder under the app's external files dir; isInPakFolder and the cache reader look for
     * finished files by name here.
     */
    private static final String pakDir = (AppUtil.getAppExFilesDir()
            + File.separator
            + "UE4Game"
            + File.separator
            + "ShadowTrackerExtra"
            + File.separator
            + "ShadowTrackerExtra"
            + File.separator
            + "Saved"
            + File.separator
            + "Paks");

    /**
     * Result hook for requestJob: onError gets the server's ret code, -1001 for an unparsable
     * reply or -1002 for a request failure, as PreDownloadResponseHandler reports them.
     */
    public interface Callback<T> {
        void onError(int errno);
        void onSuccess(T res);
    }

    HashSet<String> pendingPkgNames = new HashSet<>();

    /**
     * Records the job's file names as one string, each followed by ';', e.g. "a.pak;b.pak;", under
     * latestBgPreDownload, replacing the previous list. Tasks already on disk get COMPLETE and
     * progress 100 before the callback sees the job.
     */
    void cacheJobInfo(PreDownloadJob job) {
        StringBuilder fileNames = new StringBuilder();
        for (String url :job.getFileTasks().keySet()) {
            PreDownloadPkg pkg = job.getTaskByUrl(url);
            fileNames.append(pkg.getDownloadInfo().fileName).append(";");
            // 文件已存在于Paks目录或预下载目录中时，直接标记为下载完成
            if (isInPakFolder(pkg) || isInTGPAPreDownloadDir(pkg)) {
                // The check short-circuits: a file found in Paks skips the pre-download-dir check,
                // so no MD5 is computed, no file deleted and no extra set.
                pkg.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                pkg.progress = 100;
            }
        }
        SharedPrefUtil.put("latestBgPreDownload", fileNames.toString());

    }

    private boolean isInPakFolder(PreDownloadPkg pkg) {
        String fileName = pkg.getFileName();
        if(StringUtil.isEmpty(fileName)) {
            return false;
        }
        // Only .pak and .diffpak names are looked for in Paks; any other name, or an empty one,
        // counts as absent.
        if (fileName.endsWith(".diffpak") || fileName.endsWith(".pak")) {
            String path =pakDir + File.separator + fileName;
            boolean exists = FileUtil.isFileExsits(path);
            LogUtil.d("TGPA-PreDownloadModel", "[checkInPakFolder]: " + fileName + " find in Paks path result: " + exists);
            return exists;
        }
        return false;
    }

    private boolean isInTGPAPreDownloadDir(PreDownloadPkg pkg) {
        // A file here counts only if its MD5 matches the package's, compared case-insensitively;
        // an empty or mismatched digest deletes the file so it is fetched again.
        if (FileUtil.checkFileExsits(pkg.getDownloadInfo().folderPath + File.separator + pkg.getDownloadInfo().fileName)) {
            LogUtil.d("TGPA-PreDownloadModel", "[checkInTGPAPreDownloadDir]: " + pkg.getDownloadInfo().fileName + " find in "
                    + pkg.getDownloadInfo().folderPath);
            // 出现md5不匹配，直接将此文件清理，重新下载
            File file = new File(pkg.getDownloadInfo().folderPath, pkg.getDownloadInfo().fileName);
            String md5 = FileUtil.calcMD5(file);

            if (!StringUtil.isEmpty(md5) && md5.equalsIgnoreCase(pkg.getMd5())) {
                // md5校验匹配则将pkg的Extra属性赋值为TGPAPreDownloadDir的路径
                pkg.setExtra(pkg.getDownloadInfo().folderPath);
                return true;
            }else {
                file.delete();
            }
        }
        return false;
    }

    /**
     * 1. 已下载数据情况
     {
     "needBgPreDownload":0,
     "totalSize": 1302804,
     "fileList":[{
     "fileName":"9574a4f3b745920364df0aea1322233c.pak",
     "md5":"adf3443169fe9fb413a5d1708ad70f16",
     "fileSize":632184,
     "downloadStatus":"COMPLETE",
     "progress":100
     }]
     }

     *
     * 2. 首次下载情况
     {
     "needBgPreDownload":1,
     "totalSize": 1302804,
     "fileList":[{
     "fileName":"9574a4f3b745920364df0aea1322233c.pak",
     "md5":"adf3443169fe9fb413a5d1708ad70f16",
     "fileSize":632184,
     "downloadStatus":"WAITING",
     "progress":0
     }
     ]
     }
     */
    public  String getBgPreDownloadFromCache() {
        String tmpJson;
        try {
            JSONObject info  = new JSONObject();
            String latestBgPreDownload = SharedPrefUtil.get("latestBgPreDownload", "");
            // With no recorded job the reply is just needBgPreDownload 0, with no totalSize or
            // fileList.
            if("".equals(latestBgPreDownload)) {
                info.put("needBgPreDownload", 0);
                tmpJson = info.toString();
                LogUtil.d("TGPA-PreDownloadModel", "getBgPreDownloadFromCache sp get latestBgPreDownload is empty:" + tmpJson);
                return tmpJson;
            }
            // String.split drops the trailing empty piece left by the final ';', so "a.pak;b.pak;"
            // yields two names.
            String[] fileNames = latestBgPreDownload.split(";");
            JSONArray fileList = new JSONArray();
            boolean needBgPreDownload = false;
            long totalSize = 0;
            for (String fileName : fileNames) {
                String jsonString = SharedPrefUtil.get(fileName, "");
                // A name whose entry was never saved is skipped and adds nothing to totalSize.
                if(!"".equals(jsonString)) {
                    JSONObject fileData = new JSONObject(jsonString);
                    // A missing fileSize or downloadStatus throws, and the catch below replaces
                    // the whole reply with the fallback string.
                    long fileSize = ((Number) fileData.get("fileSize")).longValue();
                    totalSize += fileSize;
                    String downloadStatus = (String)fileData.get("downloadStatus");
                    if (downloadStatus.equalsIgnoreCase(PreDownloadPkg.DownloadStatus.COMPLETE.toString())) {
                        // A COMPLETE entry stands only while its file is still in the TGPA
                        // pre-download dir or the game's Paks dir; otherwise it is reported FAILED
                        // with progress 0.
                        if (FileUtil.checkFileExsits(AppUtil.getTGPAPreDownloadDir() + "/" + fileName)
                                || FileUtil.checkFileExsits(pakDir + File.separator + fileName)) {
                            fileData.put("progress", 100);
                        } else {
                            downloadStatus = PreDownloadPkg.DownloadStatus.FAILED.toString();
                            fileData.put("progress", 0);
                            fileData.put("downloadStatus", downloadStatus);
                        }
                    }
                    // Unlike PreDownloadJob.toJson, a FAILED entry with nonzero size counts toward
                    // needBgPreDownload here, including a COMPLETE entry demoted above.
                    if (!downloadStatus.equalsIgnoreCase(PreDownloadPkg.DownloadStatus.COMPLETE.toString()) && fileSize != 0 ) {
                        needBgPreDownload = true;
                    }
                    fileList.put(fileData);
                }
            }
            info.put("needBgPreDownload", needBgPreDownload? 1:0);
            info.put("totalSize", totalSize);
            info.put("fileList", fileList);
            tmpJson = info.toString();
        } catch (Exception e) {
            tmpJson = "init_BgPreDownloadInfo_fromCache";
            e.printStackTrace();
        }
        LogUtil.d("TGPA-PreDownloadModel", "getBgPreDownloadFromCache:" + tmpJson);
        return tmpJson;
    }

    public void saveCachedPkg(PreDownloadPkg pkg) {
        if (pkg == null) {
            return;
        }
        String jsonString = pkg.toJson().toString();
        // The key is the bare file name, which is what getBgPreDownloadFromCache looks up for each
        // recorded name.
        SharedPrefUtil.putCommit(pkg.getDownloadInfo().fileName, jsonString);
    }

    /**
     * With a null thread nothing is posted and the callback is never called.
     */
    public void requestJob(PreDownloadThread thread, Callback<PreDownloadJob> callback) {
        if (null == thread) {
            return;
        }

        // The request runs on the thread's looper, or inline when already on it.
        thread.post(new RequestTask(this, callback));
    }
}

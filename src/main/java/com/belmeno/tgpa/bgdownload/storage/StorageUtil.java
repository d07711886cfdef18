/*
 * Groups storage helpers for the pre-download feature: formatting a byte count as readable text,
 * reading a small JSON config file from the pre-download directory to switch on debug mode and
 * logging, and measuring the free space on external storage. The three methods share no state.
 * loadPreDownloadConfig changes global settings through AppDataUtil and LogUtil, so it has to run
 * before code that depends on those flags.
 */
package com.belmeno.tgpa.bgdownload.storage;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.belmeno.mgpa.toolkit.util.AppDataUtil;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageUtil {

    /**
     * Picks the largest unit the size reaches and keeps one decimal. For example, 500 gives
     * "500B", 1536 gives "1.5KB" and 3221225472 gives "3.0GB". Negative sizes, such as the -1 from
     * getFreeStorageSize, return a fixed label instead of a number. Locale.US keeps the decimal
     * point a dot on every device.
     */
    public static String formatSize(float size) {
        if (size < 0) {
            return "未知";
        } else if (size < 1024) {
            return String.format(Locale.US, "%dB", (int) size);
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024 * 1024));
        } else {
            return String.format(Locale.US, "%.1fGB", size / (1024 * 1024 * 1024));
        }
    }

    /**
     * A missing file, an unreadable file or invalid JSON leaves the settings untouched. The flags
     * can only be switched on here, never off, so a config with false values keeps the current
     * state.
     */
    public static void loadPreDownloadConfig() {
        File configFile = new File(AppUtil.getTGPAPreDownloadDir() + File.separator + "preDownloadConfig.txt");
        if (!configFile.exists()) {
            return;
        }

        try {
            String content = FileUtil.readFile(configFile.getAbsolutePath());
            if (content != null) {
                JSONObject jsonObject = new JSONObject(content);
                boolean debugMode = jsonObject.optBoolean("debug", false);
                boolean loggable = jsonObject.optBoolean("loggable", false);
                if(debugMode){
                    AppDataUtil.setDebugMode(debugMode);
                }
                if(loggable){
                    LogUtil.enableLog(loggable);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the storage directory is absent or any call throws, so callers must treat a
     * negative result as unknown. The int getters used before API 18 are widened to long before
     * the multiplication, so 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000
     * without overflow.
     */
    public static long getFreeStorageSize() {
        try {
            File storagePath = Environment.getExternalStorageDirectory();
            if (storagePath.exists()) {
                StatFs statFs = new StatFs(storagePath.getPath());
                long blockSize, availBlocks;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = statFs.getBlockSize();
                    availBlocks = statFs.getAvailableBlocks();
                } else {
                    blockSize = statFs.getBlockSizeLong();
                    availBlocks = statFs.getAvailableBlocksLong();
                }
                return availBlocks * blockSize;
            }
        } catch (Exception e) {
        }
        return -1L;
    }

}

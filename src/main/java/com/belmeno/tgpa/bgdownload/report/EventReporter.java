/*
 * Builds pre-download report events as flat string maps and sends them one of two ways. If an
 * OutCallback delegate exists, the map is handed to it. Otherwise common app and device fields are
 * added and the map is posted by a ReportTask. The static block runs once per class load. It sets
 * a session id and a random AES key, and encrypts that key with an embedded RSA public key.
 * ReportTask uses the plain key to encrypt the payload and sends the encrypted key alongside it,
 * so both must exist before any report is posted.
 */
package com.belmeno.tgpa.bgdownload.report;

import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.AppDataUtil;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DateUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.RSAUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;
import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.tgpa.bgdownload.crashsight.OutCallback;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class EventReporter {

    public static String aesKey = "";
    public static String encryptedKey = "";
    public static final String vmpNumber;
    public static final long startTime;

    static {
        String format = DateUtil.DatePattern.PATTERN1.getFormat();
        String xid = SharedPrefUtil.get("XID", null);
        // The session id is the current time followed by the stored XID. With no XID stored, the
        // default null is appended as the text "null".
        vmpNumber = DateUtil.getCurrentTime(format) + "_" + xid;
        startTime = System.currentTimeMillis();
        try {
            aesKey = AESUtil.getRandom(32);
            String rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
            encryptedKey = RSAUtil.encrypt(aesKey, rsaPublicKey);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sends action "4" with state "1" and no package.
     */
    public static void reportCancel() {
        reportEvent("4", null, "", 0, "1", "", "");
    }

    public static void reportFileEvent(File file, boolean success, String reason) {
        if (file == null) {
            return;
        }

        reportEvent("1", null, file.getName(), 0, success ? "1" : "0", "", reason);
    }

    /**
     * With a null pkg, the package fields are sent empty and pkgName comes from fileName. With a
     * pkg, fileName is ignored.
     */
    public static void reportEvent(String action, PreDownloadPkg pkg, String fileName, long speed, String downloadState, String errCode, String reason) {
        HashMap<String, String> params = new HashMap<>();
        params.put("progress", (pkg == null ? "" : pkg.progressBuilder.toString()));
        params.put("progressStat", (pkg == null ? "" : pkg.progressStatBuilder.toString()));
        params.put("pkgName", (pkg != null) ? pkg.getFileName() : fileName);
        params.put("pkgMD5", (pkg == null ? "" : pkg.getMd5()));
        // Sends the enum ordinal, so a paused package reports "4".
        params.put("downloadStatus", (pkg == null ? "" : String.valueOf(pkg.getStatus().ordinal())));
        params.put("pkgSize", (pkg != null ? String.valueOf(pkg.getFileSize()) : ""));
        params.put("action", action);
        params.put("errorCode", errCode);
        params.put("state", downloadState);
        params.put("speed", String.valueOf(speed));
        params.put("reason", reason);
        params.put("role", String.valueOf(BgPreDownloadManager.mConfig.getCtrlRole().ordinal()));
        sendReport(params);
    }

    public static void reportState(String downloadState, String err) {
        reportEvent("2", null, "", 0, downloadState, err, "");
    }

    public static void fillCommonParams(HashMap<String, String> params) {
        params.put("game_name", AppUtil.getGamePackageName());
        params.put("report_time", DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));
        params.put("version_code", String.valueOf(300));
        params.put("version_name", "3.0.0.0");
        params.put("vmp_number", vmpNumber);
        params.put("open_id", AppDataUtil.getOpenId());
        params.put("unique_id", SharedPrefUtil.get("UID", ""));
        params.put("xid", SharedPrefUtil.get("XID", ""));
        params.put("manufacturer", DeviceUtil.getProductManufacture());
        params.put("model", DeviceUtil.getProductModel());
        params.put("plat_type", "Android");
        params.put("sdk_tag", AppDataUtil.getSdkTag());
        if (AppDataUtil.isSimulator()) {
            params.put("mobile_type", "true");
        }
    }

    /**
     * A delegate receives only the event fields. The common fields are added only on the direct
     * HTTP path.
     */
    private static void sendReport(HashMap<String, String> params) {
        if (OutCallback.hasDelegate()) {
            OutCallback.getInstance().reportInGamePreDownload(params);
        } else {
            fillCommonParams(params);
            JSONObject rpJson = new JSONObject(params);
            new ReportTask("TGPA_IN_GAME_PREDOWNLOAD", rpJson.toString()).execute();
        }
    }
}

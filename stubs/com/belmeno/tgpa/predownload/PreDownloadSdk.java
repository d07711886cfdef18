// Stand-in for the pre-download server's client: posts the job request to the server named by the
// app's meta-data TGPA.Domain and hands the reply's text to the callback.
package com.belmeno.tgpa.predownload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreDownloadSdk {

    public static final String META_DOMAIN = "TGPA.Domain";
    public static final String REQUEST_PATH = "/predown/pd_request";

    private static volatile String appId = "";

    /** The app key signs nothing here: the server stand-in checks no key. */
    public static void init(String appId, String appKey) {
        PreDownloadSdk.appId = appId;
    }

    /** Sends the request on the calling thread; the callers run it on their worker thread. */
    public static void request(Context context, String type, List<String> games, String token, RequestCallback callback) {
        String response;
        try {
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("games", new JSONArray(games));
            body.put("token", token);
            body.put("appId", appId);
            HttpURLConnection connection = (HttpURLConnection) new URL(domain(context) + REQUEST_PATH).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("pre-download server answered HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onResponse(response);
    }

    private static String domain(Context context) throws Exception {
        ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String domain = info.metaData == null ? null : info.metaData.getString(META_DOMAIN);
        if (domain == null || domain.isEmpty()) {
            throw new IOException("no meta-data " + META_DOMAIN + " names the pre-download server");
        }
        return domain;
    }
}

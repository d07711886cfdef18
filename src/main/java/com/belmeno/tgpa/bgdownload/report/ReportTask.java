/*
 * Sends one report event on an AsyncTask background thread. It encrypts the event data with
 * EventReporter's session AES key and wraps it in a JSON envelope with the RSA-encrypted key and
 * fixed SDK fields. It then posts the envelope to the report host. Any failure is logged, and
 * nothing is returned or retried.
 */
package com.belmeno.tgpa.bgdownload.report;

import android.os.AsyncTask;

import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.AppDataUtil;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DateUtil;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;

import org.json.JSONObject;

public class ReportTask extends AsyncTask<Void, Void, Void> {

    private String eventName;
    private String eventData;

    public ReportTask(String eventName, String eventData) {
        this.eventName = eventName;
        this.eventData = eventData;
    }

    /**
     * Debug mode always uses the test host. Otherwise the manifest meta-data "TGPA.Domain"
     * overrides the built-in production host.
     */
    private static String getReportDomain() {
        if (AppDataUtil.isDebugMode()) {
            return "https://testcloud.service.example";
        }
        String metaData = AppUtil.GetMetaString("TGPA.Domain");
        if (metaData != null) {
            return metaData;
        }
        return "https://cloud.service.example";
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // A null name or null payload is logged, and the event is dropped without a request.
            if (eventName == null || eventData == null) {
                LogUtil.error("report failed! ple check event_name/event_data!");
                return null;
            }

            LogUtil.debug("event_name: %s , event_data: %s", eventName, eventData);

            //根据用户输入的参数值，开始请求T-GPA在线接口进行上报
            //1、构造http请求的body体数据  POST
            String encryptedData = AESUtil.encryptToBase64(eventData, EventReporter.aesKey);
            // The envelope stays plain JSON; only event_data is encrypted.
            JSONObject body = new JSONObject();
            //2、构造网络请求内容
            body.put("event_name", eventName);
            body.put("event_data", encryptedData);
            body.put("event_time", DateUtil.getCurrentTimeStamp());
            body.put("sdk_type", "tgpa");
            body.put("sdk_tag", "Android");
            body.put("version_name", "3.0.0.0");
            body.put("version_code", String.valueOf(300));
            // The server needs this RSA-encrypted AES key to read event_data.
            body.put("key", EventReporter.encryptedKey);
            String bodyJson = body.toString();
            //3、构造http的头信息
            HashMap<String, String> headers = new HashMap<>();
            //发送数据的格式JSON
            headers.put("Content-Type", "application/json");
            //设置接收数据的格式JSON
            headers.put("accept", "application/json");
            //4、发送http请求
            String result = String.valueOf(HttpsUtil.post(getReportDomain() + "/predown/pd_data_report", bodyJson, headers));
            // The response is only logged; String.valueOf turns a null response into "null".
            LogUtil.debug("simple report finished. response data: %s .", result);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
            LogUtil.error("simple report report data exception, ple check iv!");
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.error("simple report report data failed, ple check network!");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("simple report report data exception, ple check!");
        }
        return null;
    }
}

/*
 * Client-side API for the ZM app: it checks the app is installed and signed as expected, launches
 * it, sends requests to it, and turns its reply intents into responses for an IZMAPIEventHandler.
 * Several public methods throw IllegalStateException once detach() has run, and many are gated on
 * ZMApiImplComm's signature check, which is skipped when checkSignature is false. sendReq packs a
 * validated request into a Bundle and hands it to ZMessageAct together with the appId and a token
 * read from LaunchPrivilege. handleLaunchIntent is the method here that initialises
 * LaunchPrivilege, based on how the app was started.
 */
package com.tencent.lol.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.lol.opensdk.channel.ZMessageAct;
import com.tencent.lol.opensdk.channel.compatible.ZMessageUtil;
import com.tencent.lol.opensdk.constants.ConstantsAPI;
import com.tencent.lol.opensdk.modelbase.BaseReq;
import com.tencent.lol.opensdk.modelbase.BaseResp;
import com.tencent.lol.opensdk.modelmsg.SendMessageToZM;
import com.tencent.lol.opensdk.privilege.LaunchPrivilege;
import com.tencent.lol.opensdk.privilege.OnCheckLaunchPrivilegeCallback;
import com.tencent.lol.opensdk.utils.ILog;
import com.tencent.lol.opensdk.utils.Log;
import com.tencent.lol.opensdk.utils.Util;

class ZMApiImpl implements IZMAPI {

    protected static final String TAG = "ZM.SDK.ZMApiImpl";

    /**
     * Set to null by detach; the detached flag is what stops guarded methods from reaching it
     * afterwards.
     */
    protected Context context;
    // 应用的唯一标识
    protected String appId;
    // 是否验证签名
    protected boolean checkSignature = false;
    // 分离标记
    protected boolean detached = false;
    /**
     * A value of 0 means not yet read; getZMAppSupportAPI fills it from the ZM app's metadata and
     * reuses it once it is nonzero.
     */
    private int zmSdkVersion;

    public ZMApiImpl(Context context, String appId, boolean checkSignature) {
        Log.d(TAG, "<init>, appId = " + appId + ", checkSignature = " + checkSignature);
        this.context = context;
        this.appId = appId;
        this.checkSignature = checkSignature;
        // A static field, so every instance shares it and the most recently constructed instance's
        // application context is the one left in place.
        Util.sAppContext = context.getApplicationContext();
    }

    @Override
    public boolean registerApp(String appId) {
        // Delegates with channel type 0.
        return registerApp(appId, 0);
    }

    @Override
    public boolean registerApp(String appId, long channelType) {
        if (detached) {
            throw new IllegalStateException("registerApp fail, ZMApiImpl has been detached");
        }

        // The signature check runs before appId is touched, so a failure leaves the stored appId
        // unchanged.
        if (!ZMApiImplComm.validateAppSignatureForPackage(context, ConstantsAPI.ZMApp.ZMAPP_PACKAGE_NAME,
                checkSignature)) {
            Log.e(TAG, "register app failed for zm app signature check failed");
            return false;
        }

        Log.d(TAG, "registerApp, appId = " + appId);
        // A null argument keeps the appId given to the constructor; registerApp(null) still
        // returns true when the signature check passes.
        if (appId != null) {
            this.appId = appId;
        }

        Log.d(TAG, "register app " + context.getPackageName());
        return true;
    }

    @Override
    public void unregisterApp() {
        if (detached) {
            throw new IllegalStateException("unregisterApp fail, ZMApiImpl has been detached");
        }

        if (!ZMApiImplComm.validateAppSignatureForPackage(context, ConstantsAPI.ZMApp.ZMAPP_PACKAGE_NAME,
                checkSignature)) {
            Log.e(TAG, "unregister app failed for wechat app signature check failed");
            return;
        }

        Log.d(TAG, "unregisterApp, appId = " + appId);
        // Checks the stored appId, not an argument; an empty one is only logged, and a valid one
        // is only logged as well.
        if (this.appId == null || this.appId.length() == 0) {
            Log.e(TAG, "unregisterApp fail, appId is empty");
            return;
        }

        Log.d(TAG, "unregister app " + context.getPackageName());
    }

    @Override
    public boolean isZMAppInstalled() {
        if (detached) {
            throw new IllegalStateException("isZMAppInstalled fail, ZMApiImpl has been detached");
        }

        // getPackageInfo throws when the ZM app is not installed; the catch leaves result false.
        // The result is true only when the package exists and its signatures are accepted, or when
        // checking is disabled.
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ConstantsAPI.ZMApp.ZMAPP_PACKAGE_NAME,
                    PackageManager.GET_SIGNATURES);
            if (info == null) {
                return false;
            }
            result = ZMApiImplComm.validateAppSignature(context,
                    info.signatures, checkSignature);


        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public int getZMAppSupportAPI() {

        if (detached) {
            throw new IllegalStateException(
                    "getZMAppSupportAPI fail, ZMApiImpl has been detached");
        }

        // The installed check repeats the signature validation, so a wrongly signed app also
        // reports 0.
        if (!isZMAppInstalled()) {
            Log.e(TAG, "open zm app failed, not installed or signature check failed");
            return 0;
        }
        // A metadata value of 0 or a missing one is read again on the next call. A null metaData
        // throws inside the try and is logged, and the cached value stays 0.
        if (zmSdkVersion == 0) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(ConstantsAPI.ZMApp.ZMAPP_PACKAGE_NAME,
                        PackageManager.GET_META_DATA);
                zmSdkVersion = ai.metaData.getInt("com.tencent.qt.qtl.BuildInfo.OPEN_SDK_VERSION", 0);
                Log.d(TAG, "OPEN_SDK_VERSION = " + zmSdkVersion);
            } catch (Exception e) {
                Log.e(TAG, "get from metaData failed : " + e.getMessage());
            }
        }
        return zmSdkVersion;
    }

    @Override
    public boolean openZMApp() {
        if (detached) {
            throw new IllegalStateException( "openZMApp fail, ZMAPIImpl has been detached");
        }

        if (!isZMAppInstalled()) {
            Log.e(TAG, "open zm app failed, not installed or signature check failed");
            return false;
        }

        // Any exception during lookup or launch is caught and reported as false rather than
        // propagated.
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(ConstantsAPI.ZMApp.ZMAPP_PACKAGE_NAME);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startActivity fail, exception = " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean handleIntent(Intent data, IZMAPIEventHandler handler) {
        try {
            // This exception is thrown inside the try, so a detached instance makes handleIntent
            // log and return false instead of throwing.
            if (detached) {
                throw new IllegalStateException("handleIntent fail, ZMApiImpl has been detached");
            }

            // The sender signs its content, SDK version and package as ZMessageAct does; a
            // message whose checksum does not match is dropped.
            String content = data.getStringExtra(ConstantsAPI.CONTENT);
            int sdkVersion = data.getIntExtra(ConstantsAPI.SDK_VERSION, 0);
            String appPackage = data.getStringExtra(ConstantsAPI.APP_PACKAGE);
            // A missing CHECK_SUM extra arrives as null, which checkSumConsistent rejects, so
            // unsigned intents never reach the handler.
            if (!checkSumConsistent(data.getByteArrayExtra(ConstantsAPI.CHECK_SUM),
                    ZMessageUtil.genCheckSum(content, sdkVersion, appPackage))) {
                Log.e(TAG, "handleIntent fail, checksum mismatch");
                return false;
            }

            int cmd = data.getIntExtra("_zmapi_command_type", 0);
            Log.i(TAG, "handleIntent, cmd = " + cmd);
            // Only COMMAND_SENDMESSAGE_TO_ZM is handled, as a SendMessageToZM.Resp built from all
            // extras. A missing extra reads as 0 and is logged as unknown.
            if (cmd == ConstantsAPI.COMMAND_SENDMESSAGE_TO_ZM) {
                SendMessageToZM.Resp resp = new SendMessageToZM.Resp(data.getExtras());
                handler.onResp(resp);
                return true;
            } else {
                Log.e(TAG, "unknown cmd = " + cmd);
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "handleIntent fail, ex = " + e.getMessage());
            return false;
        }
    }

    /**
     * Byte-by-byte equality of two non-empty arrays: {1,2} vs {1,2} is true, while {1,2} vs {1,3},
     * {1} vs {1,2}, or a null or empty array is false.
     */
    private boolean checkSumConsistent(byte[] a, byte[] b) {
        if (a == null || a.length == 0 || b == null || b.length == 0) {
            Log.e(TAG, "checkSumConsistent fail, invalid arguments");
            return false;
        }

        if (a.length != b.length) {
            Log.e(TAG, "checkSumConsistent fail, length is different");
            return false;
        }

        // Returns at the first differing byte without logging, unlike the two earlier rejections.
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (detached) {
            throw new IllegalStateException("sendReq fail, ZMApiImpl has been detached");
        }

        // Order matters: signature first, then req.checkArgs, and only then is the Bundle built;
        // any failure returns false without sending.
        if (!ZMApiImplComm.validateAppSignatureForPackage(context, ConstantsAPI.ZMApp.ZMAPP_PACKAGE_NAME,
                checkSignature)) {
            Log.e(TAG, "sendReq failed for zm app signature check failed");
            return false;
        }

        if (!req.checkArgs()) {
            Log.e(TAG, "sendReq checkArgs fail");
            return false;
        }

        Log.i(TAG, "sendReq, req type = " + req.getType());
        Bundle data = new Bundle();

        req.toBundle(data);
        ZMessageAct.Args args = new ZMessageAct.Args();
        args.bundle = data;
        // The appId is carried as the appid query parameter of the content URI, so registerApp
        // must have set the intended appId beforehand.
        args.content = "mlolapp://sendreq?appid=" + appId;
        args.targetPkgName = ZMessageAct.ZM_ENTRY_PACKAGE_NAME;
        args.targetClassName = ZMessageAct.ZM_MSG_ENTRY_CLASS_NAME;
        // The token comes from the LaunchPrivilege singleton, which handleLaunchIntent
        // initialises.
        args.token = LaunchPrivilege.getInstance().getToken();

        return ZMessageAct.send(context, args);
    }

    @Override
    public boolean sendResp(BaseResp resp) {

        // Sends nothing and returns false for every response.
        return false;
    }

    @Override
    public void detach() {
        Log.d(TAG, "detach");
        // From here on, the methods that check this flag throw IllegalStateException; the instance
        // cannot be reattached.
        detached = true;
        context = null;
    }

    @Override
    public void setLogImpl(ILog log) {
        // Log's implementation is replaced for all SDK logging in the process, not just for this
        // instance.
        Log.setLogImpl(log);
    }

    @Override
    public void handleLaunchIntent(Intent data) {

        // A null intent is only logged; it falls through to the non-ZM initialisation below.
        if (data == null) {
            Log.i(TAG, "handleLaunchIntent, data is null");
        }

        Uri uri = data != null ? data.getData() : null;
        if (uri != null) {
            Log.i(TAG, "handleLaunchIntent, launch uri : " + uri.toString());

            String source = uri.getQueryParameter("source");
            String token = uri.getQueryParameter("token");
            // Only an exact, case-sensitive "zm" source counts as a ZM launch. The token is null
            // when the URI has no token parameter and is passed on as is.
            if (!TextUtils.isEmpty(source) && source.equals("zm")) {
                LaunchPrivilege.getInstance().init(appId, true, token);
                return;
            }
        }

        // Every other case (null intent, no URI, or another source) initialises with the ZM-launch
        // flag false and an empty token.
        LaunchPrivilege.getInstance().init(appId, false, "");
    }

    @Override
    public void checkLaunchPrivilegeByOpenId(String openId,
            OnCheckLaunchPrivilegeCallback callback) {
        // Delegates to the shared LaunchPrivilege singleton, so the result depends on its earlier
        // initialisation by handleLaunchIntent.
        LaunchPrivilege.getInstance().checkLaunchPrivilegeByOpenId(openId, callback);
    }
}

/*
 * Keeps one process-wide record of the last launch: the app id, whether ZM started it and its
 * token. init replaces the record, and getToken and the privilege check read it under the same
 * monitor.
 */
package com.tencent.lol.opensdk.privilege;

import com.tencent.lol.opensdk.utils.Log;
import com.tencent.lol.opensdk.utils.Util;

/**
 * 记录本次启动的方式 (由 ZMApiImpl.handleLaunchIntent 设置); 检查只看本地记录, 不请求服务器.
 */
public class LaunchPrivilege {

    private static final String TAG = "ZM.SDK.LaunchPrivilege";

    /**
     * Created eagerly, so getInstance needs no lock.
     */
    private static final LaunchPrivilege INSTANCE = new LaunchPrivilege();

    private String appId;
    private boolean fromZM;
    private String token;

    private LaunchPrivilege() {
    }

    public static LaunchPrivilege getInstance() {
        return INSTANCE;
    }

    /**
     * Each call replaces all three values, so only the latest launch is kept.
     */
    public synchronized void init(String appId, boolean fromZM, String token) {
        Log.i(TAG, "init, appId = " + appId + ", fromZM = " + fromZM);
        this.appId = appId;
        this.fromZM = fromZM;
        this.token = token;
    }

    /**
     * The token the companion app launched the game with; sendReq hands it back to it.
     */
    public synchronized String getToken() {
        return token;
    }

    public void checkLaunchPrivilegeByOpenId(String openId,
            OnCheckLaunchPrivilegeCallback callback) {
        boolean hasPrivilege;
        synchronized (this) {
            // Both conditions must hold. For example, fromZM true with an empty token gives false.
            hasPrivilege = fromZM && !Util.isNullOrNil(token);
        }
        Log.i(TAG, "checkLaunchPrivilegeByOpenId, appId = " + appId + ", openId = " + openId
                + ", hasPrivilege = " + hasPrivilege);
        // Runs synchronously on the caller's thread after the lock is released.
        callback.onCheckLaunchPrivilege(hasPrivilege);
    }
}

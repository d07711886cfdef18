/*
 * The calls a third-party app makes to the ZM app: register and unregister an app id, check
 * installation and API level, open the app, send requests and responses, pass incoming intents to
 * an event handler, and check the launch privilege.
 */
package com.tencent.lol.opensdk.openapi;

import android.content.Intent;

import com.tencent.lol.opensdk.modelbase.BaseReq;
import com.tencent.lol.opensdk.modelbase.BaseResp;
import com.tencent.lol.opensdk.privilege.OnCheckLaunchPrivilegeCallback;
import com.tencent.lol.opensdk.utils.ILog;

/**
 * 第三方应用与ZM终端通信的接口, 由 ZMAPIFactory 创建.
 */
public interface IZMAPI {

    boolean registerApp(String appId);

    boolean registerApp(String appId, long channelType);

    void unregisterApp();

    boolean isZMAppInstalled();

    int getZMAppSupportAPI();

    boolean openZMApp();

    boolean handleIntent(Intent data, IZMAPIEventHandler handler);

    boolean sendReq(BaseReq req);

    boolean sendResp(BaseResp resp);

    void detach();

    void setLogImpl(ILog log);

    /**
     * Per LaunchPrivilege, this records the launch that checkLaunchPrivilegeByOpenId later reads.
     */
    void handleLaunchIntent(Intent data);

    void checkLaunchPrivilegeByOpenId(String openId, OnCheckLaunchPrivilegeCallback callback);
}

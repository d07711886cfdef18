package com.tencent.lol.opensdk.privilege;

/**
 * 启动特权检查的结果回调.
 */
public interface OnCheckLaunchPrivilegeCallback {

    /**
     * hasPrivilege 为 true 表示本次启动由ZM终端带 token 拉起.
     */
    void onCheckLaunchPrivilege(boolean hasPrivilege);
}

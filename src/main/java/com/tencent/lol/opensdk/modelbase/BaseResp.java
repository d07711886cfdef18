/*
 * Base for responses from the ZM app: fromBundle reads the error code and text out of a Bundle,
 * and each subclass names its command type.
 */
package com.tencent.lol.opensdk.modelbase;

import android.os.Bundle;

/**
 * ZM终端返回给第三方应用的响应.
 */
public abstract class BaseResp {

    /**
     * 错误码, 0 表示成功.
     */
    public int errCode;

    public String errStr;

    public abstract int getType();

    public void fromBundle(Bundle bundle) {
        // Bundle.getInt returns 0 for a missing key, so a Bundle without this key reads as
        // success.
        errCode = bundle.getInt("_zmapi_baseresp_errcode");
        errStr = bundle.getString("_zmapi_baseresp_errstr");
    }
}

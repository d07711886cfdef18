package com.tencent.lol.opensdk.openapi;

import com.tencent.lol.opensdk.modelbase.BaseReq;
import com.tencent.lol.opensdk.modelbase.BaseResp;

/**
 * 接收ZM终端的请求和响应.
 */
public interface IZMAPIEventHandler {

    /**
     * ZM终端发起请求，第三方应用需要处理这个请求.
     */
    void onReq(BaseReq req);

    /**
     * 收到ZM终端的响应.
     */
    void onResp(BaseResp resp);

}

// Stand-in for the WeChat OpenSDK's IWXAPIEventHandler: receives the response that
// IWXAPI.handleIntent reads back from WeChat's answering intent.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}

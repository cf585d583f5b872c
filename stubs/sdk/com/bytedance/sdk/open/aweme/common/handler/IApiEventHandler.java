// Stand-in for the Douyin OpenSDK's IApiEventHandler: receives the answer that
// DouYinOpenApi.handleIntent reads back from Douyin's answering intent.
package com.bytedance.sdk.open.aweme.common.handler;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;

public interface IApiEventHandler {
    void onResp(Authorization.Response response);
}

// Stand-in for the Douyin OpenSDK's DouYinOpenApi: whether Douyin is installed and can
// authorize, sending an authorization request, and reading Douyin's answer back from an intent.
package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public interface DouYinOpenApi {
    boolean isAppInstalled();

    boolean isAppSupportAuthorization();

    boolean authorize(Authorization.Request request);

    boolean handleIntent(Intent intent, IApiEventHandler handler);
}

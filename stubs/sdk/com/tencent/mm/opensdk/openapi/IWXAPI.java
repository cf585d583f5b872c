// Stand-in for the WeChat OpenSDK's IWXAPI: registers the app, tells whether WeChat is
// installed, sends a request to WeChat and reads WeChat's answer back from an intent.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq request);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

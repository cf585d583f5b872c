// Stand-in for the WeChat OpenSDK's WXAPIFactory: gives the IWXAPI of an app id (here the
// WXApiStandIn, which plays the WeChat app on this device).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiStandIn(context, appId);
    }
}

// Stand-in for the WeChat OpenSDK's BaseReq: a request the app hands to WeChat through
// IWXAPI.sendReq; its type says which kind.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}

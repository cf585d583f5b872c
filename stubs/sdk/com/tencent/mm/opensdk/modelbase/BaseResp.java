// Stand-in for the WeChat OpenSDK's BaseResp: WeChat's answer to a request, read back by
// IWXAPI.handleIntent: its type, an error code (ErrCode) and an optional error text.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;

    public abstract int getType();

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }
}

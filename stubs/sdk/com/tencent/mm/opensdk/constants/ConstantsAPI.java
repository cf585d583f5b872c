// Stand-in for the WeChat OpenSDK's ConstantsAPI: the command types that tell a request or
// response of one kind from another (sign-in authorization, in-app payment).
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}

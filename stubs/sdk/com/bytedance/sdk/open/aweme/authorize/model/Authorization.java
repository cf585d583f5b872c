// Stand-in for the Douyin OpenSDK's Authorization: the sign-in authorization request (scope,
// state, and the caller's own activity that receives the answer) and its answer (a one-time
// authorization code and the request's state, or an error).
package com.bytedance.sdk.open.aweme.authorize.model;

public final class Authorization {
    private Authorization() {
    }

    public static class Request {
        public String scope;
        public String state;
        public String callerLocalEntry;
    }

    public static class Response {
        public static final int OK = 0;
        public static final int CANCEL = -2;

        public int errorCode;
        public String errorMsg;
        public String authCode;
        public String state;

        public boolean isCancel() {
            return errorCode == CANCEL;
        }

        public boolean isSuccess() {
            return errorCode == OK;
        }
    }
}

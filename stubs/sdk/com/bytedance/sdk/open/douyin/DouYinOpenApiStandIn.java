// Stand-in for the Douyin OpenSDK's DouYinOpenApi implementation together with the Douyin app it
// talks to. Whether Douyin is installed and can authorize is decided by OpenCheckHelper over the
// host apps of the tt.i registry (the stand-in Douyin app, com.ss.android.ugc.aweme): installed =
// its package is on the device's PackageManager; can authorize = it also holds the authorize
// activity and is signed with the expected certificate. authorize plays the Douyin app: it answers
// by starting the request's callerLocalEntry in the calling app with a one-time code
// "douyin-standin-<32 hex>" and the request's state in the extras; handleIntent reads it back.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;
import com.bytedance.sdk.open.aweme.CommonConstants;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.tt.OpenCheckHelper;
import standin.AuthCode;

final class DouYinOpenApiStandIn implements DouYinOpenApi {
    private static final int HOST_AUTHORIZE = 1;
    private static final int AUTHORIZE_API_VERSION = 1;
    private static final String EXTRA_ERROR_CODE = "douyinstandin.errorCode";
    private static final String EXTRA_AUTH_CODE = "douyinstandin.authCode";
    private static final String EXTRA_STATE = "douyinstandin.state";

    private final Activity activity;

    DouYinOpenApiStandIn(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isAppInstalled() {
        for (OpenCheckHelper helper : OpenCheckHelper.createHelpers(activity, CommonConstants.InvokeStrategy.AUTO)) {
            if (helper.isAppInstalled()) return true;
        }
        return false;
    }

    @Override
    public boolean isAppSupportAuthorization() {
        return authorizingHost() != null;
    }

    @Override
    public boolean authorize(Authorization.Request request) {
        if (request == null || request.callerLocalEntry == null || authorizingHost() == null) return false;
        Intent answer = new Intent();
        answer.setClassName(activity, request.callerLocalEntry);
        answer.putExtra(EXTRA_ERROR_CODE, Authorization.Response.OK);
        answer.putExtra(EXTRA_AUTH_CODE, AuthCode.issue("douyin"));
        answer.putExtra(EXTRA_STATE, request.state);
        // The answer comes from another app, so it opens in a task of its own.
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(answer);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERROR_CODE)) return false;
        Authorization.Response response = new Authorization.Response();
        response.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, Authorization.Response.OK);
        response.authCode = intent.getStringExtra(EXTRA_AUTH_CODE);
        response.state = intent.getStringExtra(EXTRA_STATE);
        handler.onResp(response);
        return true;
    }

    private OpenCheckHelper authorizingHost() {
        for (OpenCheckHelper helper : OpenCheckHelper.createHelpers(activity, CommonConstants.InvokeStrategy.AUTO)) {
            if (helper.isAppInstalled() && helper.isApiSupported(HOST_AUTHORIZE, AUTHORIZE_API_VERSION)) return helper;
        }
        return null;
    }
}

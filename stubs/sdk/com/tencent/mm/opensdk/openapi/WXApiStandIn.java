// Stand-in for the WeChat OpenSDK's IWXAPI implementation together with the WeChat app it talks
// to. WeChat counts as installed when its package (com.tencent.mm) is on the device's
// PackageManager. sendReq plays the WeChat app: it answers by starting the calling app's own
// <package>.wxapi.WXEntryActivity (sign-in: a one-time code "wechat-standin-<32 hex>" and the
// request's state) or <package>.wxapi.WXPayEntryActivity (payment) with the answer in the intent
// extras; handleIntent reads that answer back and hands it to the handler.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.util.function.ToIntFunction;
import standin.AuthCode;

public final class WXApiStandIn implements IWXAPI {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * How the stand-in WeChat app answers a payment: the errCode of its PayResp. Nobody pays here,
     * so the default is the user cancelling; a test may replace it.
     */
    public static ToIntFunction<PayReq> payAnswer = request -> BaseResp.ErrCode.ERR_USER_CANCEL;

    private static final String EXTRA_TYPE = "wxstandin.type";
    private static final String EXTRA_ERR_CODE = "wxstandin.errCode";
    private static final String EXTRA_CODE = "wxstandin.code";
    private static final String EXTRA_STATE = "wxstandin.state";

    private final Context context;
    private String registeredAppId;

    WXApiStandIn(Context context, String appId) {
        this.context = context;
        this.registeredAppId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (appId == null || appId.trim().isEmpty()) return false;
        registeredAppId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean sendReq(BaseReq request) {
        if (request == null || registeredAppId == null || !isWXAppInstalled()) return false;
        Intent answer = new Intent();
        if (request instanceof SendAuth.Req) {
            answer.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
            answer.putExtra(EXTRA_TYPE, ConstantsAPI.COMMAND_SENDAUTH);
            answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            answer.putExtra(EXTRA_CODE, AuthCode.issue("wechat"));
            answer.putExtra(EXTRA_STATE, ((SendAuth.Req) request).state);
        } else if (request instanceof PayReq) {
            answer.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
            answer.putExtra(EXTRA_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX);
            answer.putExtra(EXTRA_ERR_CODE, payAnswer.applyAsInt((PayReq) request));
        } else {
            return false;
        }
        // The answer comes from another app, so it opens in a task of its own.
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(answer);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null) return false;
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        BaseResp response;
        if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(EXTRA_CODE);
            auth.state = intent.getStringExtra(EXTRA_STATE);
            response = auth;
        } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            response = new PayResp();
        } else {
            return false;
        }
        response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        handler.onResp(response);
        return true;
    }
}

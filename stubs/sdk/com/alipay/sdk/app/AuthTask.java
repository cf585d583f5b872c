// Stand-in for the Alipay SDK's AuthTask together with the Alipay app it talks to. authV2 plays
// the Alipay app for a sign-in authorization: when Alipay is installed (its package
// com.eg.android.AlipayGphone is on the device's PackageManager) the user authorizes and the
// answer carries a one-time code "alipay-standin-<32 hex>"; without Alipay the call fails.
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import java.util.HashMap;
import java.util.Map;
import standin.AuthCode;

public class AuthTask {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    private final Activity activity;

    public AuthTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks like the real call; the app runs it off the main thread. */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (!installed()) {
            result.put("resultStatus", "4000");
            result.put("result", "");
            result.put("memo", "未安装支付宝客户端");
            return result;
        }
        result.put("resultStatus", "9000");
        result.put("result", "success=true&result_code=200&auth_code=" + AuthCode.issue("alipay"));
        result.put("memo", "");
        return result;
    }

    private boolean installed() {
        try {
            activity.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

/*
 * Starts a WeChat app payment from order parameters and reports its outcome to one pending
 * completion. pay checks the configuration and order fields, builds a PayReq, stores the
 * completion and sends the request; handlePayResp receives the SDK's response, takes and clears
 * that completion, and maps the error code to a Result. Only one payment can be pending at a time.
 * Configuration and parameter problems are thrown to the caller, while busy and send failures go
 * to completion.
 */
package com.altenex.mail

import android.app.Activity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.lang.ref.WeakReference
import org.json.JSONObject

object WechatPayManager {
    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * Non-null only while a payment is pending; pay rejects new calls until handlePayResp or a
     * failed send clears it.
     */
    private var callback: ((Result<Unit>) -> Unit)? = null
    private var host = WeakReference<Activity?>(null)

    fun attach(activity: Activity) { host = WeakReference(activity) }
    /**
     * The identity check keeps a previous activity's detach from clearing a newer host.
     */
    fun detach(activity: Activity) { if (host.get() === activity) host.clear() }

    val isSupported: Boolean get() = WECHAT_APP_ID.isNotBlank()

    fun isInstalled(activity: Activity): Boolean {
        if (!isSupported) return false
        return WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID, true).isWXAppInstalled
    }

    fun pay(activity: Activity, wechatApp: JSONObject, completion: (Result<Unit>) -> Unit) {
        if (callback != null) { completion(Result.failure(IllegalStateException("已有微信支付正在进行"))); return }
        // Falls back to the app's own WeChat AppID when the order does not carry one
        val appId = wechatApp.optString("appId").ifBlank { WECHAT_APP_ID }
        if (appId.isBlank()) throw IllegalStateException("微信 AppID 尚未配置")
        val api: IWXAPI = WXAPIFactory.createWXAPI(activity, appId, true)
        if (!api.registerApp(appId)) throw IllegalStateException("微信 SDK 初始化失败")
        if (!api.isWXAppInstalled) throw IllegalStateException("请先安装微信客户端")

        val request = PayReq().apply {
            this.appId = appId
            partnerId = wechatApp.optString("partnerId")
            prepayId = wechatApp.optString("prepayId")
            packageValue = wechatApp.optString("packageValue").ifBlank { "Sign=WXPay" }
            nonceStr = wechatApp.optString("nonceStr")
            timeStamp = wechatApp.optString("timeStamp")
            sign = wechatApp.optString("sign")
        }
        // Only these three fields are required; nonceStr and timeStamp may still be empty.
        if (request.partnerId.isBlank() || request.prepayId.isBlank() || request.sign.isBlank()) {
            throw IllegalStateException("微信支付参数不完整，请稍后重试")
        }
        // Set only after every check that throws, so a thrown error leaves no pending payment.
        callback = completion
        host = WeakReference(activity)
        if (!api.sendReq(request)) {
            // Cleared here so the next pay call is not rejected as busy.
            callback = null
            completion(Result.failure(IllegalStateException("未能拉起微信支付，请确认已开通 APP 支付并配置签名")))
        }
    }

    fun handlePayResp(response: BaseResp) {
        if (response.type != ConstantsAPI.COMMAND_PAY_BY_WX) return
        val currentCallback = callback ?: return
        // Cleared before invoking so each completion runs at most once.
        callback = null
        when (response.errCode) {
            BaseResp.ErrCode.ERR_OK -> currentCallback(Result.success(Unit))
            BaseResp.ErrCode.ERR_USER_CANCEL -> currentCallback(Result.failure(IllegalStateException("已取消微信支付")))
            else -> {
                val resp = response as? PayResp
                // Prefers errStr, then extData, then generic text; errCode -1 with both empty
                // gives 微信支付失败（-1）.
                val message = response.errStr?.takeIf { it.isNotBlank() }
                    ?: resp?.extData?.takeIf { it.isNotBlank() }
                    ?: "微信支付失败（${response.errCode}）"
                currentCallback(Result.failure(IllegalStateException(message)))
            }
        }
    }
}

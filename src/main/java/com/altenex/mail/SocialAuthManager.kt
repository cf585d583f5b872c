/*
 * Runs one third-party login at a time for the wechat, douyin and alipay providers and hands the
 * caller a provider name paired with an authorization code. authorize stores the provider, a
 * random state token and the completion, arms a timeout, then launches that provider's SDK. Wechat
 * and douyin answers arrive through handleWechat and handleDouyin. Alipay first fetches auth info
 * from the backend through MainActivity.api, then runs its SDK on a worker thread. Every outcome
 * ends in succeed or fail, which take the stored completion, reset all shared fields and post the
 * result to the main looper.
 */
package com.altenex.mail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alipay.sdk.app.AuthTask
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.Base64

object SocialAuthManager {
    private const val LOG_TAG = "DGG-AlipayAuth"
    /**
     * Three minutes: if no answer arrives in this time, the timeout runnable fails the pending
     * login.
     */
    private const val AUTHORIZATION_TIMEOUT_MS = 180_000L
    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    private const val DOUYIN_CLIENT_KEY = "YOUR_DOUYIN_CLIENT_KEY"
    private const val ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID"
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Held weakly so the singleton does not keep a destroyed activity alive; authorize fails at
     * once when it is empty.
     */
    private var activity: WeakReference<MainActivity> = WeakReference(null)
    /**
     * A non-null value marks a login in progress. succeed and fail null it before invoking, so
     * late or repeated provider answers are ignored.
     */
    private var callback: ((Result<Pair<String, String>>) -> Unit)? = null
    private var provider: String? = null
    private var state: String? = null
    private var timeout: Runnable? = null

    fun attach(value: MainActivity) { activity = WeakReference(value) }
    /**
     * Clears only when the same instance is passed, so an older activity's detach cannot drop a
     * newer one that was already attached.
     */
    fun detach(value: MainActivity) { if (activity.get() === value) activity.clear() }

    /**
     * A provider counts as supported when its configured id is non-blank; unknown names always
     * return false.
     */
    fun supports(provider: String): Boolean = when (provider) {
        "wechat" -> WECHAT_APP_ID.isNotBlank()
        "douyin" -> DOUYIN_CLIENT_KEY.isNotBlank()
        "alipay" -> ALIPAY_APP_ID.isNotBlank()
        else -> false
    }

    /**
     * The completion is called exactly once per accepted call: from the handlers, the timeout or a
     * launch failure, and always through mainHandler. Early rejections call it synchronously.
     */
    fun authorize(provider: String, completion: (Result<Pair<String, String>>) -> Unit) {
        val current = activity.get()
        if (current == null) {
            completion(Result.failure(IllegalStateException("无法打开第三方授权页面")))
            return
        }
        // A second call while one is pending is rejected, and the pending login is left untouched.
        if (callback != null) {
            completion(Result.failure(IllegalStateException("已有登录授权正在进行")))
            return
        }

        this.provider = provider
        state = randomState()
        callback = completion
        // Armed before the SDK launch so that a launch failure's clear() also cancels this timer.
        armTimeout(provider, state.orEmpty())

        // Exceptions thrown by the start methods become a failed result through fail, which also
        // resets state. An unknown provider reaches fail the same way.
        runCatching {
            when (provider) {
                "wechat" -> startWechat(current)
                "douyin" -> startDouyin(current)
                "alipay" -> startAlipay(current)
                else -> throw IllegalStateException("当前客户端尚未启用该登录方式")
            }
        }.onFailure(::fail)
    }

    private fun startWechat(current: Activity) {
        val appID = WECHAT_APP_ID
        if (appID.isBlank()) throw IllegalStateException("微信 AppID 尚未配置")
        val api = WXAPIFactory.createWXAPI(current, appID, true)
        if (!api.registerApp(appID)) throw IllegalStateException("微信 SDK 初始化失败")
        if (!api.isWXAppInstalled) throw IllegalStateException("请先安装微信客户端")

        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // The state token travels to the provider, and handleWechat compares the echoed value
            // against it.
            this.state = SocialAuthManager.state
        }
        if (!api.sendReq(request)) throw IllegalStateException("未能启动微信授权，请确认应用签名已在微信开放平台配置")
    }

    private fun startDouyin(current: Activity) {
        if (DOUYIN_CLIENT_KEY.isBlank()) throw IllegalStateException("抖音 Client Key 尚未配置")
        if (!DouYinOpenApiFactory.init(DouYinOpenConfig(DOUYIN_CLIENT_KEY))) {
            throw IllegalStateException("抖音 SDK 初始化失败")
        }
        val api = DouYinOpenApiFactory.create(current)
        if (api == null || !api.isAppInstalled()) throw IllegalStateException("请先安装抖音客户端")
        if (!api.isAppSupportAuthorization()) throw IllegalStateException("当前抖音版本不支持授权登录，请升级抖音")

        val request = Authorization.Request().apply {
            scope = "user_info"
            this.state = SocialAuthManager.state
            // Names the activity the douyin SDK calls back into. It must exist in the app under
            // this package-relative path.
            callerLocalEntry = current.packageName + ".douyinapi.DouYinEntryActivity"
        }
        if (!api.authorize(request)) throw IllegalStateException("未能启动抖音授权")
    }

    private fun startAlipay(current: MainActivity) {
        if (ALIPAY_APP_ID.isBlank()) throw IllegalStateException("支付宝 AppID 尚未配置")
        if (!isAlipayInstalled(current)) throw IllegalStateException("请先安装或升级支付宝客户端")
        // The backend call takes the state token as targetId and should return an authInfo string
        // for the SDK.
        current.api.request(
            "/v1/unified/auth/social/alipay/authorization",
            "POST",
            JSONObject().put("targetId", state.orEmpty()).put("platform", "android")
        ) { result ->
            if (provider != "alipay" || callback == null) return@request
            result.onSuccess { body ->
                val authInfo = body.optString("authInfo").trim()
                if (authInfo.isBlank()) {
                    fail(IllegalStateException("支付宝授权参数生成失败"))
                } else {
                    Log.i(LOG_TAG, "launch package=${current.packageName} appId=$ALIPAY_APP_ID flow=AuthTask.authV2 sdk=15.8.42")
                    // authV2 runs on a background thread. Its result is handed back to the UI
                    // thread before handleAlipay or fail touch the shared fields.
                    Thread({
                        val authResult = runCatching { AuthTask(current).authV2(authInfo, true) }
                        current.runOnUiThread {
                            authResult.onSuccess(::handleAlipay)
                                .onFailure(::fail)
                        }
                    }, LOG_TAG).start()
                }
            }.onFailure(::fail)
        }
    }

    /**
     * True if either listed package is installed. getPackageInfo throws for a missing package,
     * which runCatching turns into a failure.
     */
    private fun isAlipayInstalled(current: Activity): Boolean =
        listOf("com.eg.android.AlipayGphone", "hk.alipay.wallet")
            .any { packageName -> runCatching { current.packageManager.getPackageInfo(packageName, 0) }.isSuccess }

    @Suppress("unused")
    fun handleIntent(intent: Intent) {
    }

    fun handleWechat(response: BaseResp) {
        if (provider != "wechat" || callback == null) return
        val auth = response as? SendAuth.Resp ?: return fail(IllegalStateException("微信未返回有效授权结果"))
        // Cancellation is checked before the general error check so it gets its own message
        // instead of errStr.
        if (auth.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            return fail(IllegalStateException("已取消微信登录"))
        }
        if (auth.errCode != BaseResp.ErrCode.ERR_OK || auth.code.isNullOrBlank()) {
            return fail(IllegalStateException(auth.errStr ?: "微信授权失败"))
        }
        // The echoed state must match the one generated in authorize; any mismatch, including
        // null, fails the login.
        if (auth.state != state) return fail(IllegalStateException("授权状态校验失败，请重新登录"))
        succeed("wechat", auth.code)
    }

    fun handleDouyin(response: Authorization.Response?) {
        if (provider != "douyin" || callback == null) return
        val auth = response ?: return fail(IllegalStateException("抖音未返回有效授权结果"))
        // As with wechat, cancel is tested first so it is not reported as a generic failure.
        if (auth.isCancel()) return fail(IllegalStateException("已取消抖音登录"))
        if (!auth.isSuccess() || auth.authCode.isNullOrBlank()) {
            return fail(IllegalStateException(auth.errorMsg ?: "抖音授权失败"))
        }
        if (auth.state != state) return fail(IllegalStateException("授权状态校验失败，请重新登录"))
        succeed("douyin", auth.authCode)
    }

    private fun handleAlipay(result: Map<String, String>) {
        if (provider != "alipay" || callback == null) return
        // Copying the map into a Bundle lets resultValue search the SDK keys before falling back
        // to the raw result string.
        val rawBundle = Bundle().apply { result.forEach { (key, value) -> putString(key, value) } }
        val rawResult = result["result"].orEmpty()
        val status = resultValue(rawBundle, rawResult, "resultStatus", "result_status")
        val resultCode = resultValue(rawBundle, rawResult, "result_code", "resultCode")
        val memo = firstNonEmpty(
            result["memo"]?.trim().orEmpty(),
            resultValue(rawBundle, rawResult, "memo", "message", "msg", "sub_msg")
        )
        Log.i(
            LOG_TAG,
            "callback resultStatus=${status.ifBlank { "<empty>" }} businessCode=${resultCode.ifBlank { "<empty>" }} memo=${memo.take(160)} keys=${result.keys.sorted()}"
        )
        // Checks run in order: cancellation, known failure codes or phrases, then a resultStatus
        // other than 9000. After that, a non-success business code and finally a missing auth code
        // each fail.
        if (status == "6001" || resultCode.equals("USER_CANCEL", ignoreCase = true) || memo.contains("取消")) {
            return fail(IllegalStateException("已取消支付宝登录"))
        }
        if (status in setOf("4000", "4001", "6002") ||
            resultCode.equals("FAILED", ignoreCase = true) ||
            resultCode.equals("PROCESSING", ignoreCase = true) ||
            memo.contains("系统繁忙") || memo.contains("出错")
        ) {
            return fail(IllegalStateException(alipayFailureMessage(memo, status.ifBlank { resultCode })))
        }
        if (status != "9000") {
            return fail(IllegalStateException(alipayFailureMessage(memo.ifBlank { "支付宝授权失败" }, status)))
        }
        // An empty business code is accepted; only a non-empty value other than 200 or SUCCESS
        // fails here.
        if (resultCode.isNotBlank() && resultCode != "200" &&
            !resultCode.equals("SUCCESS", ignoreCase = true)
        ) {
            return fail(IllegalStateException(alipayFailureMessage(memo.ifBlank { "支付宝授权失败" }, resultCode)))
        }
        // 依次尝试多个字段名读取授权码。
        val authCode = resultValue(rawBundle, rawResult, "auth_code", "authCode", "code")
        if (authCode.isBlank()) return fail(IllegalStateException(
            if (memo.isNotBlank()) alipayFailureMessage(memo, status)
            else "支付宝未返回有效授权码，请确认开放平台已开通 App 支付宝登录"
        ))
        succeed("alipay", authCode)
    }

    /**
     * Maps certain statuses or phrases to one fixed guidance message. Otherwise it appends the
     * code: memo "denied" with code "40004" gives "denied（40004）". A blank code, or a memo that
     * already contains it, returns the memo alone.
     */
    private fun alipayFailureMessage(memo: String, code: String): String {
        val detail = memo.trim().ifBlank { "支付宝授权失败" }
        if (detail.contains("系统繁忙") || detail.contains("稍后再试") || code in setOf("4000", "4001")) {
            return "支付宝授权失败（系统繁忙）。请确认开放平台移动应用已开通 App 支付宝登录，且 AppID、PID 与应用私钥匹配"
        }
        return if (code.isBlank() || detail.contains(code)) detail else "$detail（$code）"
    }

    private fun firstNonEmpty(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * Returns the first non-empty match, trying the bundle first, then raw parsed as JSON, then as
     * a query string, then as hand-split pairs. If nothing matches it returns "".
     */
    private fun resultValue(bundle: Bundle?, raw: String, vararg keys: String): String {
        keys.forEach { key ->
            val value = bundle?.get(key)?.toString()?.trim()
            // The literal text "null" is skipped, since it can result from stringifying a
            // null-like value.
            if (!value.isNullOrEmpty() && value != "null") return value
        }
        if (raw.isNotBlank()) {
            // 依次在顶层、result 以及 auth_response/response/data 节点中查找字段。
            runCatching {
                val json = JSONObject(raw)
                for (key in keys) json.optString(key).trim().takeIf { it.isNotEmpty() }?.let { return it }
                val nestedResult = json.optJSONObject("result")
                for (key in keys) nestedResult?.optString(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
                for (name in listOf("auth_response", "response", "data")) {
                    val nested = json.optJSONObject(name) ?: continue
                    for (key in keys) nested.optString(key).trim().takeIf { it.isNotEmpty() }?.let { return it }
                }
            }
            runCatching {
                val uri = Uri.parse(if (!raw.contains('?')) "https://localhost/?$raw" else raw)
                for (key in keys) uri.getQueryParameter(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            }
            // This last fallback splits manually and URL-decodes each value. Pairs with no name or
            // an empty value are skipped.
            if (raw.contains('=') && raw.contains('&')) raw.split('&').forEach { pair ->
                val separator = pair.indexOf('=')
                if (separator <= 0) return@forEach
                val name = pair.substring(0, separator)
                val value = Uri.decode(pair.substring(separator + 1)).trim()
                if (name in keys && value.isNotEmpty()) return value
            }
        }
        return ""
    }

    private fun armTimeout(expectedProvider: String, expectedState: String) {
        val action = Runnable {
            // Fires only if the same login is still pending; the state token tells it apart from a
            // later login under the same provider.
            if (callback != null && provider == expectedProvider && state == expectedState) {
                fail(IllegalStateException("${providerTitle(expectedProvider)}授权等待超时，请重试"))
            }
        }
        timeout = action
        mainHandler.postDelayed(action, AUTHORIZATION_TIMEOUT_MS)
    }

    private fun providerTitle(value: String): String = when (value) {
        "wechat" -> "微信"
        "douyin" -> "抖音"
        "alipay" -> "支付宝"
        else -> "第三方"
    }

    private fun succeed(provider: String, code: String) {
        val completion = callback
        clear()
        // Posting defers the completion until after clear(), so it may start a new authorize
        // without being rejected as already in progress.
        mainHandler.post { completion?.invoke(Result.success(provider to code)) }
    }

    private fun fail(error: Throwable) {
        val completion = callback
        clear()
        mainHandler.post { completion?.invoke(Result.failure(error)) }
    }

    /**
     * Removes the pending timeout and resets every shared field, which marks the manager idle.
     */
    private fun clear() {
        timeout?.let(mainHandler::removeCallbacks)
        timeout = null
        callback = null
        provider = null
        state = null
    }

    /**
     * 24 random bytes encode to a 32-character URL-safe token without padding.
     */
    private fun randomState(): String = ByteArray(24).also(SecureRandom()::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
}

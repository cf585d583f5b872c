/*
 * Shows an account whose deletion is pending and offers two choices, revoking the deletion and
 * logging in, or cancelling the login. Both buttons POST the same challenge to the deletion-resume
 * endpoint with a different action. A successful revoke response goes to
 * LoginScreen.handleLoginResponse, and a failed one shows a toast.
 */
package com.altenex.mail

import android.graphics.Color
import android.view.View
import org.json.JSONObject

class DeletionPendingScreen(
    private val challenge: String,
    private val requestedAt: String,
    private val deletesAt: String,
    private val message: String
) : NativeScreen {
    override fun create(activity: MainActivity): View {
        // A blank server message falls back to a built-in explanation.
        val page = page(activity, "账号注销待处理", message.ifBlank { "该账号已申请注销。请选择撤销注销并继续登录，或取消本次登录。" })
        page.addView(NativeUi.text(activity, "申请时间：${shortDate(requestedAt)}\n计划删除：${shortDate(deletesAt)}", 12f, true, Color.rgb(155, 84, 59)).also { NativeUi.margins(it, activity, top = 8) })
        page.addView(NativeUi.button(activity, "撤销注销并登录") {
            activity.api.request("/v1/unified/auth/deletion/resume", "POST", JSONObject().put("challenge", challenge).put("action", "revoke"), completion = {
                it.onSuccess { data -> LoginScreen.handleLoginResponse(activity, data) }
                it.onFailure { error -> activity.toast(error.message ?: "操作失败", true) }
            })
        }.also { NativeUi.margins(it, activity, top = 16) })
        page.addView(NativeUi.button(activity, "取消登录", false) {
            // The completion ignores the result, so the login screen is shown even if the call
            // fails.
            activity.api.request("/v1/unified/auth/deletion/resume", "POST", JSONObject().put("challenge", challenge).put("action", "leave"), completion = {
                activity.showRoot(LoginScreen())
            })
        }.also { NativeUi.margins(it, activity, top = 10) })
        return NativeUi.scroll(activity, page)
    }
}

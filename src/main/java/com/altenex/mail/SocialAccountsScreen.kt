/*
 * Shows the social login providers returned by the account API as rows, each with a bind or unbind
 * button, and reloads the list after each successful change. create builds the page and calls
 * load, which fetches the provider array and hands it to render. onResume reloads only after
 * create has set the activity. Binding first runs the provider's authorization and then posts the
 * returned code; unbinding asks for confirmation before sending a DELETE. Every request carries
 * the session token.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

class SocialAccountsScreen : NativeScreen {
    private lateinit var activity: MainActivity
    private lateinit var root: LinearLayout
    override fun create(activity: MainActivity): View {
        this.activity = activity; root = page(activity, "第三方账号绑定", "绑定后可直接使用对应平台登录；解绑不会删除邮箱数据。")
        load(); return NativeUi.scroll(activity, root)
    }
    override fun onResume() { if (::activity.isInitialized) load() }
    /**
     * A response without a providers array renders as an empty list, which clears any rows shown
     * before.
     */
    private fun load() = activity.api.request("/v1/unified/account/social", token = activity.session.token) { result -> result.getOrNull()?.let { render(it.optJSONArray("providers") ?: JSONArray()) }; result.exceptionOrNull()?.let { activity.toast(it.message ?: "绑定状态加载失败") } }
    private fun render(providers: JSONArray) {
        // Keeps the first two children and drops rows from an earlier render, so a reload replaces
        // rows instead of stacking duplicates.
        while (root.childCount > 2) root.removeViewAt(2)
        // Entries that are not JSON objects give null from optJSONObject and are skipped.
        for (i in 0 until providers.length()) providers.optJSONObject(i)?.let { item ->
            val code = item.optString("code")
            root.addView(NativeUi.row(activity).apply {
                setPadding(NativeUi.dp(activity, 12), NativeUi.dp(activity, 12), NativeUi.dp(activity, 12), NativeUi.dp(activity, 12)); background = NativeUi.rounded(Color.WHITE, NativeUi.border, NativeUi.dp(activity, 12), 1)
                addView(NativeUi.column(activity).apply {
                    addView(NativeUi.text(activity, item.optString("name"), 14f, true))
                    // The enabled check comes first, so a provider with enabled false and bound
                    // true shows the not-enabled status.
                    val status = if (!item.optBoolean("enabled")) "服务端尚未启用" else if (item.optBoolean("bound")) "已绑定" else "未绑定"
                    addView(NativeUi.text(activity, status, 10f, false, NativeUi.muted))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Label and action both follow the item's bound flag. A provider that is not
                // enabled gets a disabled button, so neither bind nor unbind can start.
                addView(NativeUi.button(activity, if (item.optBoolean("bound")) "解绑" else "绑定", false) { if (item.optBoolean("bound")) unbind(code, item.optString("name")) else bind(code) }.apply { isEnabled = item.optBoolean("enabled") }, LinearLayout.LayoutParams(NativeUi.dp(activity, 74), NativeUi.dp(activity, 40)))
            }.also { NativeUi.margins(it, activity, 0, 0, 0, 7) })
        }
    }
    /**
     * Only the second value of the authorization result is sent, as code, together with client
     * "app". The list reloads only after the server confirms the bind.
     */
    private fun bind(provider: String) = SocialAuthManager.authorize(provider) { result ->
        result.onSuccess { (_, code) -> activity.api.request("/v1/unified/account/social/bind", "POST", JSONObject().put("provider", provider).put("code", code).put("client", "app"), activity.session.token) { bound -> bound.onSuccess { activity.toast("绑定成功"); load() }; bound.exceptionOrNull()?.let { activity.toast(it.message ?: "绑定失败", true) } } }
        result.exceptionOrNull()?.let { activity.toast(it.message ?: "授权失败", true) }
    }
    private fun unbind(provider: String, name: String) = AlertDialog.Builder(activity).setTitle("解绑$name").setMessage("解绑后将不能继续使用${name}直接登录。").setNegativeButton("取消", null).setPositiveButton("解绑") { _, _ -> activity.api.request("/v1/unified/account/social/$provider", "DELETE", token = activity.session.token) { result -> result.onSuccess { activity.toast("已解绑"); load() }; result.exceptionOrNull()?.let { activity.toast(it.message ?: "解绑失败", true) } } }.show()
}

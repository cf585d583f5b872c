/*
 * Shows a form for setting a mailbox's own login password, where an independent login reaches only
 * that one mailbox. When the session does not have full access, the current mailbox password is
 * also asked for and sent. Both new entries must match and be at least 8 characters. A successful
 * PUT, sent with the session token, clears the session and returns to login.
 */
package com.altenex.mail

import android.view.View
import org.json.JSONObject

internal class MailboxPasswordScreen(private val mailbox: JSONObject) : NativeScreen {
    override fun create(activity: MainActivity): View {
        val page = page(activity, "邮箱独立密码", "邮箱地址就是独立登录账号；独立登录只能访问当前邮箱。")
        page.addView(NativeUi.text(activity, mailbox.optString("email"), 15f, true, NativeUi.blue))
        val current = NativeUi.field(activity, "当前邮箱密码", true).apply { visibility = if (activity.session.fullAccess) View.GONE else View.VISIBLE }
        val first = NativeUi.field(activity, "新密码（至少 8 位）", true)
        val second = NativeUi.field(activity, "再次输入新密码", true)
        listOf(current, first, second).forEach {
            NativeUi.margins(it, activity, top = 9)
            page.addView(it)
        }
        val save = NativeUi.button(activity, "保存独立密码") {
            if (first.text.length < 8 || first.text.toString() != second.text.toString()) {
                activity.toast("请确认两次密码一致且至少 8 位"); return@button
            }
            val body = JSONObject().put("newPassword", first.text.toString())
            if (!activity.session.fullAccess) body.put("currentPassword", current.text.toString())
            activity.api.request("/v1/unified/mailboxes/${ApiClient.query(mailbox.optString("mailboxId"))}/password", "PUT", body, activity.session.token) { result ->
                result.onSuccess { activity.clearSessionAndShowLogin("密码已更新，请重新登录") }
                    .onFailure { activity.toast(it.message ?: "保存失败", true) }
            }
        }
        NativeUi.margins(save, activity, top = 12)
        page.addView(save)
        return NativeUi.scroll(activity, page)
    }
}

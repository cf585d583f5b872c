/*
 * Builds a settings page for second-factor login and, for personal accounts, account deletion, all
 * from JSON fetched through activity.api. load chains up to three requests: MFA status, pending
 * device-login approvals, and the deletion context for personal accounts only. It stores each
 * result in a field and calls render only after the chain finishes. render rebuilds three cards
 * from those fields, so every change made on the page ends by calling load() again. Code-protected
 * actions go through promptCodeFlow, which pairs a slide captcha and a send-code request with a
 * six-digit code prompt and then passes the code to the action's callback.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads and writes the six fields below as state shared between load, render and the click
 * handlers; none of it persists beyond this instance.
 */
class MfaDeletionScreen : NativeScreen {
    private lateinit var activity: MainActivity
    private lateinit var root: LinearLayout
    /**
     * Holds the last successful MFA status response; its canUseSms and canUseEmail flags also feed
     * the deletion channel list.
     */
    private var status = JSONObject()
    /**
     * Holds the deletion response; a non-null "deletion" object inside it means a request is
     * already pending.
     */
    private var deletionContext = JSONObject()
    private var approvals = JSONArray()
    /**
     * Sets the option ticked in the enable picker; load resets it, so this default only matters
     * before the first response.
     */
    private var selectedMethod = "sms"
    /**
     * Sets the channel sent with deletion code requests; load sets it from the deletion context
     * and the spinner overwrites it on selection.
     */
    private var deletionChannel = "sms"

    override fun create(activity: MainActivity): View {
        this.activity = activity
        // page() supplies the two header views that render keeps.
        root = page(activity, "二次验证与账号注销", "开关式二次验证（短信 / 邮箱 / 设备批准），注销需验证码确认。")
        // Starts fetching at once; the page body stays empty until the request chain reaches
        // render.
        load()
        return NativeUi.scroll(activity, root)
    }

    /**
     * Guards against onResume arriving before create, when the lateinit activity is still unset
     * and load would throw.
     */
    override fun onResume() { if (this::activity.isInitialized) load() }

    private fun load() {
        activity.api.request("/v1/unified/account/mfa", token = activity.session.token) { result ->
            result.onSuccess { status = it
                // Prefers SMS, then email, then device approval. For example, canUseSms=false and
                // canUseEmail=true preselects "email".
                val hasSms = status.optBoolean("canUseSms")
                val hasEmail = status.optBoolean("canUseEmail")
                selectedMethod = when {
                    hasSms -> "sms"
                    hasEmail -> "email"
                    else -> "device"
                }
                // Nests the approvals request inside the status callback so that render always
                // sees the fresh status.
                activity.api.request("/v1/unified/device-login-approvals", token = activity.session.token) { approvalRes ->
                    approvals = approvalRes.getOrNull()?.optJSONArray("approvals") ?: JSONArray()
                    approvalRes.exceptionOrNull()?.let { activity.toast(it.message ?: "登录申请加载失败", true) }
                    // Non-personal accounts skip the deletion request and render right away.
                    if (activity.session.user?.optString("accountType") == "personal") {
                        activity.api.request("/v1/unified/account/deletion", token = activity.session.token) { deletionRes ->
                            deletionRes.onSuccess {
                                deletionContext = it
                                // Leaves deletionChannel unchanged when neither flag is set.
                                if (it.optBoolean("canUseSms")) deletionChannel = "sms"
                                else if (it.optBoolean("canUseEmail")) deletionChannel = "email"
                                render()
                            }
                            // Still renders on failure, using whatever deletionContext held before
                            // (an empty object on first load).
                            if (deletionRes.exceptionOrNull() != null) render()
                        }
                    } else render()
                }
            }
            // A failed status request only shows a toast; render is not called, so the page keeps
            // its previous content.
            result.exceptionOrNull()?.let { activity.toast(it.message ?: "安全设置加载失败", true) }
        }
    }

    private fun render() {
        // Keep the two page header views and rebuild everything below them.
        while (root.childCount > 2) root.removeViewAt(2)
        // Reads every flag with opt* calls, so a missing key renders as disabled, false or an
        // empty string.
        val enabled = status.optBoolean("enabled")
        val method = status.optString("method")
        val canSms = status.optBoolean("canUseSms")
        val canEmail = status.optBoolean("canUseEmail")
        val card = NativeUi.column(activity).apply {
            addView(NativeUi.text(activity, if (enabled) "二次验证已开启" else "二次验证未开启", 15f, true, if (enabled) Color.rgb(35, 133, 90) else NativeUi.dark))
            addView(NativeUi.text(activity, if (enabled) methodHint(method) else "关闭时仅账号密码即可登录；开启后密码登录还需二次验证。", 10f, false, NativeUi.muted).also {
                NativeUi.margins(it, activity, 0, 6)
            })
            if (enabled) {
                val close = NativeUi.button(activity, "关闭二次验证", false) {
                    // SMS and email methods need a fresh code to disable MFA; any other method,
                    // including "device", only needs a plain confirmation dialog.
                    if (method == "sms" || method == "email") promptCodeFlow(
                        "关闭二次验证",
                        method,
                        "/v1/unified/account/mfa/enable-code",
                        { ticket -> JSONObject().put("method", method).put("captchaTicket", ticket) },
                        "确认关闭"
                    ) { code ->
                        activity.api.request("/v1/unified/account/mfa", "PUT", JSONObject().put("enabled", false).put("method", method).put("code", code), activity.session.token) { result ->
                            result.onSuccess { activity.toast("二次验证已关闭"); load() }
                            // The toast shows the server's error message when present; otherwise
                            // it uses the fixed fallback text.
                            result.exceptionOrNull()?.let { activity.toast(it.message ?: "关闭失败", true) }
                        }
                    } else AlertDialog.Builder(activity).setTitle("关闭二次验证").setMessage("关闭后密码登录不再需要其他设备批准。")
                        .setNegativeButton("取消", null).setPositiveButton("关闭") { _, _ ->
                            activity.api.request("/v1/unified/account/mfa", "PUT", JSONObject().put("enabled", false), activity.session.token) { result ->
                                result.onSuccess { activity.toast("二次验证已关闭"); load() }
                                result.exceptionOrNull()?.let { activity.toast(it.message ?: "关闭失败", true) }
                            }
                        }.show()
                }.apply { setTextColor(Color.rgb(185, 62, 75)) }
                // Applies the margin before addView, the same order used for the other buttons
                // here.
                NativeUi.margins(close, activity, 0, 10)
                addView(close)
            } else {
                // Shows the masked phone number when one is bound, and a generic bound label when
                // the masked value is blank.
                val phoneHint = if (canSms) status.optString("maskedPhone").ifBlank { "已绑定手机" } else "请先绑定手机号"
                val emailHint = if (canEmail) status.optString("maskedRecoveryEmail").ifBlank { "已绑定邮箱" } else "请先绑定恢复邮箱"
                // Device approval is always selectable; SMS and email are dimmed to 0.45 alpha and
                // ignore clicks unless their flag is set.
                listOf(
                    Triple("sms", "手机验证码", phoneHint),
                    Triple("email", "邮箱验证码", emailHint),
                    Triple("device", "其他在线设备批准", "向同账号已登录设备发送申请")
                ).forEach { (value, label, desc) ->
                    val allowed = value == "device" || (value == "sms" && canSms) || (value == "email" && canEmail)
                    addView(NativeUi.row(activity).apply {
                        setPadding(0, NativeUi.dp(activity, 8), 0, NativeUi.dp(activity, 8))
                        alpha = if (allowed) 1f else 0.45f
                        // Re-renders the whole page to move the tick, which also rebuilds the
                        // approval and deletion cards.
                        setOnClickListener { if (allowed) { selectedMethod = value; render() } }
                        addView(NativeUi.column(activity).apply {
                            addView(NativeUi.text(activity, label, 12f, true))
                            addView(NativeUi.text(activity, desc, 9f, false, NativeUi.muted))
                        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        // Uses the filled check icon for the selected row and a plain circle for
                        // the others.
                        addView(NativeUi.icon(activity, if (selectedMethod == value) R.drawable.ic_lucide_check_circle_2 else R.drawable.ic_lucide_circle, if (selectedMethod == value) NativeUi.blue else NativeUi.muted, 18), LinearLayout.LayoutParams(NativeUi.dp(activity, 22), NativeUi.dp(activity, 22)))
                    })
                }
                // Enabling device approval needs no code and sends a single PUT; SMS and email go
                // through the code flow below.
                if (selectedMethod == "device") {
                    addView(NativeUi.button(activity, "开启设备批准验证") {
                        activity.api.request("/v1/unified/account/mfa", "PUT", JSONObject().put("enabled", true).put("method", "device"), activity.session.token) { result ->
                            result.onSuccess { activity.toast(it.optString("message", "已开启")); load() }
                            result.exceptionOrNull()?.let { activity.toast(it.message ?: "开启失败", true) }
                        }
                    }.also { NativeUi.margins(it, activity, 0, 10) })
                } else {
                    addView(NativeUi.button(activity, "发送验证码并开启", false) {
                        promptCodeFlow(
                            "开启二次验证",
                            selectedMethod,
                            "/v1/unified/account/mfa/enable-code",
                            { ticket -> JSONObject().put("method", selectedMethod).put("captchaTicket", ticket) },
                            "确认开启"
                        ) { code ->
                            activity.api.request("/v1/unified/account/mfa", "PUT", JSONObject().put("enabled", true).put("method", selectedMethod).put("code", code), activity.session.token) { result ->
                                result.onSuccess { activity.toast(it.optString("message", "已开启")); load() }
                                result.exceptionOrNull()?.let { activity.toast(it.message ?: "开启失败", true) }
                            }
                        }
                    }.also { NativeUi.margins(it, activity, 0, 10) })
                }
            }
        }
        // Wraps the column in a card before adding it under the header views.
        root.addView(NativeUi.card(activity, card))

        val approvalCard = NativeUi.column(activity).apply {
            addView(NativeUi.text(activity, "登录设备批准", 15f, true))
            addView(NativeUi.text(activity, "其他设备密码登录且方式为设备批准时，会在这里显示申请。", 10f, false, NativeUi.muted).also { NativeUi.margins(it, activity, 0, 4, 0, 6) })
            // Shown only when the array is empty; the refresh button below is always added.
            if (approvals.length() == 0) addView(NativeUi.text(activity, "当前没有待批准申请。", 11f, false, NativeUi.muted))
            for (i in 0 until approvals.length()) {
                // Skips entries that are not JSON objects instead of failing the render.
                val item = approvals.optJSONObject(i) ?: continue
                addView(NativeUi.row(activity).apply {
                    setPadding(0, NativeUi.dp(activity, 8), 0, NativeUi.dp(activity, 8))
                    addView(NativeUi.column(activity).apply {
                        addView(NativeUi.text(activity, item.optString("deviceName"), 12f, true))
                        // A blank IP becomes null and is dropped by listOfNotNull, so no leading "
                        // · " appears; with IP "" only the date text remains.
                        addView(NativeUi.text(activity, listOfNotNull(item.optString("clientIp").ifBlank { null }, shortDate(item.optString("createdAt"))).joinToString(" · "), 9f, false, NativeUi.muted))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    // Both buttons send the same challenge string, and only the allow flag
                    // differs.
                    addView(NativeUi.button(activity, "拒绝", false) { decideApproval(item.optString("challenge"), false) }, LinearLayout.LayoutParams(NativeUi.dp(activity, 64), NativeUi.dp(activity, 36)))
                    addView(NativeUi.button(activity, "允许") { decideApproval(item.optString("challenge"), true) }, LinearLayout.LayoutParams(NativeUi.dp(activity, 64), NativeUi.dp(activity, 36)).apply { marginStart = NativeUi.dp(activity, 6) })
                })
            }
            // Refresh reruns the full load chain, not just the approvals request.
            addView(NativeUi.button(activity, "刷新申请", false) { load() }.also { NativeUi.margins(it, activity, 0, 8) })
        }
        root.addView(NativeUi.card(activity, approvalCard).apply { NativeUi.margins(this, activity, 0, 10) })

        if (activity.session.user?.optString("accountType") == "personal") {
            // A non-null value switches the card from "request deletion" to "revoke deletion"
            // mode.
            val deletion = deletionContext.optJSONObject("deletion")
            val deletionCard = NativeUi.column(activity).apply {
                addView(NativeUi.text(activity, "注销个人账号", 15f, true))
                addView(NativeUi.text(activity, "需手机或邮箱验证码。提交后自动退出；30 天内登录可撤销，否则账号与邮件彻底删除（日志保留）。", 10f, false, NativeUi.muted))
                if (deletion != null) addView(NativeUi.text(activity, "已于 ${shortDate(deletion.optString("requestedAt"))} 申请，将于 ${shortDate(deletion.optString("deletesAt"))} 删除。", 11f, true, Color.rgb(164, 76, 52)).also { NativeUi.margins(it, activity, 0, 8) })
                val channels = mutableListOf<Pair<String, String>>()
                // Offers a channel if either the deletion context or the MFA status allows it.
                // With only canUseEmail true in status, the list holds just the email entry.
                if (deletionContext.optBoolean("canUseSms") || status.optBoolean("canUseSms")) channels += "短信验证码" to "sms"
                if (deletionContext.optBoolean("canUseEmail") || status.optBoolean("canUseEmail")) channels += "邮箱验证码" to "email"
                val spinner = Spinner(activity).apply {
                    adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, channels.map { it.first })
                    onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                            // Spinner reports its initial selection after layout, which keeps
                            // deletionChannel in step with the first listed entry; an out-of-range
                            // position falls back to "sms".
                            deletionChannel = channels.getOrNull(position)?.second ?: "sms"
                        }
                        override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
                    }
                }
                // With no usable channel the spinner is left out, but the button still appears and
                // uses the current deletionChannel.
                if (spinner.adapter.count > 0) {
                    NativeUi.margins(spinner, activity, 0, 8)
                    addView(spinner)
                }
                addView(NativeUi.button(activity, if (deletion == null) "验证码注销并退出" else "验证码撤销注销", false) {
                    promptCodeFlow(
                        if (deletion == null) "申请注销账号" else "撤销注销申请",
                        deletionChannel,
                        "/v1/unified/account/deletion/code",
                        { ticket -> JSONObject().put("channel", deletionChannel).put("captchaTicket", ticket) },
                        if (deletion == null) "确认注销" else "确认撤销"
                    ) { code ->
                        if (deletion == null) {
                            // Sends a fixed confirmation phrase along with the channel and code.
                            activity.api.request("/v1/unified/account/deletion", "POST", JSONObject().put("channel", deletionChannel).put("code", code).put("confirmation", "注销账号"), activity.session.token) { result ->
                                result.onSuccess { activity.toast(it.optString("message", "注销申请已提交")); activity.clearSessionAndShowLogin("账号已进入 30 天注销冷静期") }
                                result.exceptionOrNull()?.let { activity.toast(it.message ?: "操作失败", true) }
                            }
                        } else {
                            // Revoking uses DELETE on the same path and, on success, reloads the
                            // page to show the card without the pending notice.
                            activity.api.request("/v1/unified/account/deletion", "DELETE", JSONObject().put("channel", deletionChannel).put("code", code), activity.session.token) { result ->
                                result.onSuccess { activity.toast("注销申请已撤销"); load() }
                                result.exceptionOrNull()?.let { activity.toast(it.message ?: "操作失败", true) }
                            }
                        }
                    }
                }.also { it.setTextColor(Color.rgb(185, 62, 75)); NativeUi.margins(it, activity, 0, 9) })
            }
            // Added last, so the deletion card sits below the approval card.
            root.addView(NativeUi.card(activity, deletionCard).apply { NativeUi.margins(this, activity, 0, 10) })
        }
    }

    /**
     * Posts the decision, then reloads so the decided request drops out of the list.
     */
    private fun decideApproval(challenge: String, allow: Boolean) {
        activity.api.request("/v1/unified/device-login-approvals/decision", "POST", JSONObject().put("challenge", challenge).put("allow", allow), activity.session.token) { result ->
            result.onSuccess { activity.toast(if (allow) "已允许" else "已拒绝"); load() }
            result.exceptionOrNull()?.let { activity.toast(it.message ?: "操作失败", true) }
        }
    }

    /**
     * channelOrMethod is not read in the body; the send target and payload come entirely from
     * sendPath and sendBody.
     */
    private fun promptCodeFlow(title: String, channelOrMethod: String, sendPath: String, sendBody: (String) -> JSONObject, confirmLabel: String, onConfirm: (String) -> Unit) {
        // The numeric input type limits the keyboard, but the regex check on confirm still
        // enforces the format.
        val code = NativeUi.field(activity, "6 位验证码").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val box = NativeUi.column(activity).apply {
            setPadding(NativeUi.dp(activity, 8), NativeUi.dp(activity, 4), NativeUi.dp(activity, 8), 0)
            addView(NativeUi.text(activity, "先完成滑动验证并发送验证码，再输入验证码确认。", 11f, false, NativeUi.muted))
            NativeUi.margins(code, activity, 0, 10)
            addView(code)
        }
        AlertDialog.Builder(activity).setTitle(title)
            .setView(box)
            .setNeutralButton("发送验证码") { _, _ ->
                // Sending closes this dialog, so a code-only dialog is reopened for the confirmation.
                SlideCaptchaHelper.show(activity, "验证通过后发送验证码") { ticket ->
                    activity.api.request(sendPath, "POST", sendBody(ticket), activity.session.token) { result ->
                        result.onSuccess { activity.toast("验证码已发送") }
                        result.exceptionOrNull()?.let { activity.toast(it.message ?: "发送失败", true) }
                    }
                }
                // Opens the code-only dialog straight after SlideCaptchaHelper.show returns,
                // without waiting for the captcha or the send result.
                promptConfirmOnly(title, confirmLabel, onConfirm)
            }
            .setPositiveButton(confirmLabel) { _, _ ->
                val value = code.text.toString().trim()
                // Requires exactly six digits after trimming: " 123456 " passes, while "12345"
                // shows a toast and returns without calling onConfirm.
                if (!Regex("^\\d{6}$").matches(value)) {
                    activity.toast("请输入 6 位验证码")
                    return@setPositiveButton
                }
                // Hands the checked code to the caller, which builds and sends the actual request.
                onConfirm(value)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Same validation and callback as the positive button in promptCodeFlow, but without a send
     * button, for use after the code has been requested.
     */
    private fun promptConfirmOnly(title: String, confirmLabel: String, onConfirm: (String) -> Unit) {
        val code = NativeUi.field(activity, "6 位验证码").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(activity).setTitle(title).setView(code)
            .setPositiveButton(confirmLabel) { _, _ ->
                val value = code.text.toString().trim()
                if (!Regex("^\\d{6}$").matches(value)) {
                    activity.toast("请输入 6 位验证码")
                    return@setPositiveButton
                }
                onConfirm(value)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Any unknown or empty method falls back to the generic "enabled" text.
     */
    private fun methodHint(method: String): String = when (method) {
        "sms" -> "当前方式：手机验证码"
        "email" -> "当前方式：邮箱验证码"
        "device" -> "当前方式：其他在线设备批准"
        else -> "已开启二次验证"
    }
}

/*
 * Runs the second-factor step of login for one challenge. When method is "device", it polls the
 * server until another device approves or denies. Any other method takes a six-digit code, which
 * the user can request after a slide captcha and then verify. Both paths pass a successful token
 * response to LoginScreen.handleLoginResponse. The poll loop and the cancel link share the polling
 * flag, and clearing it keeps the next scheduled poll from sending a request.
 */
package com.altenex.mail

import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import org.json.JSONObject

internal class MFAChallengeScreen(
    private val challenge: String,
    private val method: String,
    private val maskedDestination: String
) : NativeScreen {
    /**
     * Main-looper handler that schedules the delayed re-polls.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays true only while device polling should go on; a denial, a token, cancel or leaving the
     * screen sets it false, and poll() and its reply check it first.
     */
    private var polling = false

    /** 创建二次验证页面，并在设备批准方式下轮询登录结果。 */
    override fun create(activity: MainActivity): View {
        val layout = NativeUi.column(activity).apply {
            setBackgroundColor(Color.rgb(245, 247, 251))
            setPadding(NativeUi.dp(activity, 28), NativeUi.dp(activity, 48), NativeUi.dp(activity, 28), NativeUi.dp(activity, 30))
            gravity = Gravity.CENTER_HORIZONTAL

            // Any method other than "device" gets the code-entry layout below.
            val device = method == "device"
            addView(NativeUi.icon(activity, if (device) R.drawable.ic_lucide_smartphone else R.drawable.ic_lucide_check, Color.WHITE, 30).apply {
                setPadding(NativeUi.dp(activity, 21), NativeUi.dp(activity, 21), NativeUi.dp(activity, 21), NativeUi.dp(activity, 21))
                background = NativeUi.rounded(NativeUi.blue, 0, NativeUi.dp(activity, 22))
                elevation = NativeUi.dp(activity, 4).toFloat()
            }, LinearLayout.LayoutParams(NativeUi.dp(activity, 72), NativeUi.dp(activity, 72)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(NativeUi.text(activity, "完成二次验证", 24f, true, Color.rgb(21, 35, 60)).apply {
                gravity = Gravity.CENTER
                NativeUi.margins(this, activity, top = 18)
            })
            // Only "email" gets the recovery-mail wording, and every other non-device method gets
            // the phone wording. A non-blank maskedDestination such as 1**9 appears as （1**9）, and
            // a blank one is left out entirely.
            addView(NativeUi.text(activity, when (method) {
                "device" -> "已向该账号其他在线设备发送登录申请，请在其他设备上点「允许」。"
                "email" -> "请输入发送到恢复邮箱${maskedDestination.takeIf { it.isNotBlank() }?.let { "（$it）" }.orEmpty()}的 6 位验证码。"
                else -> "请输入发送到绑定手机${maskedDestination.takeIf { it.isNotBlank() }?.let { "（$it）" }.orEmpty()}的 6 位验证码。"
            }, 13f, false, Color.rgb(115, 128, 152)).apply {
                gravity = Gravity.CENTER
                setLineSpacing(0f, 1.35f)
                NativeUi.margins(this, activity, top = 10)
            })

            // Both branches share one error label, which starts hidden; each branch adds it at its
            // own position.
            val error = NativeUi.text(activity, "", 12f, false, Color.rgb(193, 63, 77)).apply {
                gravity = Gravity.CENTER
                visibility = View.GONE
            }

            /** 查询设备审批状态，获得令牌后交由登录响应处理。 */
            fun poll() {
                // Guards every scheduled call, so a postDelayed that is still pending after
                // cancel, denial or success runs but sends nothing.
                if (!polling) return
                // Each status reply decides the next step: "denied" stops with a message, a
                // non-blank token hands the response to login, and anything else asks again after
                // 2000 ms.
                activity.api.request("/v1/unified/auth/mfa/status?challenge=${ApiClient.query(challenge)}") { result ->
                    // A reply that arrives after the screen was left is dropped.
                    if (!polling) return@request
                    result.onSuccess { data ->
                        if (data.optString("status") == "denied") {
                            polling = false
                            error.visibility = View.VISIBLE; error.text = "其他设备已拒绝本次登录"
                        } else if (data.optString("token").isNotBlank()) {
                            polling = false
                            LoginScreen.handleLoginResponse(activity, data)
                        } else {
                            handler.postDelayed({ poll() }, 2000)
                        }
                    }
                    // A failed query shows its message but keeps polling, with a longer 3000 ms
                    // gap.
                    result.onFailure {
                        error.visibility = View.VISIBLE; error.text = it.message ?: "查询失败"
                        handler.postDelayed({ poll() }, 3000)
                    }
                }
            }

            if (!device) {
                val code = NativeUi.field(activity, "6 位验证码").apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    textSize = 17f
                    typeface = Typeface.MONOSPACE
                    gravity = Gravity.CENTER
                    NativeUi.margins(this, activity, top = 18)
                }
                addView(code)
                addView(NativeUi.button(activity, "发送验证码", false) {
                    // A code is only requested once the slide captcha yields a ticket, which is
                    // sent together with the challenge.
                    SlideCaptchaHelper.show(activity, "发送二次验证码前请完成滑动验证") { ticket ->
                        activity.api.request("/v1/unified/auth/mfa/code", "POST", JSONObject().put("challenge", challenge).put("captchaTicket", ticket)) { result ->
                            result.onSuccess { activity.toast("验证码已发送") }
                            result.onFailure { activity.toast(it.message ?: "发送失败", true) }
                        }
                    }
                }.apply { NativeUi.margins(this, activity, top = 10) })
                NativeUi.margins(error, activity, top = 10)
                addView(error)
                // lateinit lets the click lambda refer to the button it is passed to, so the
                // button can disable and relabel itself.
                lateinit var submit: Button
                submit = NativeUi.button(activity, "验证并登录") {
                    val value = code.text.toString().trim()
                    // Accepts exactly six digits after trimming, so "12345" or "12 3456" is
                    // rejected without any request.
                    if (!value.matches(Regex("^\\d{6}$"))) {
                        error.visibility = View.VISIBLE; error.text = "请输入 6 位验证码"
                        return@button
                    }
                    error.visibility = View.GONE
                    // The button stays disabled while verify runs, so repeated taps send no second
                    // request; the callback restores it on success and failure alike.
                    submit.isEnabled = false; submit.text = "正在验证…"
                    activity.api.request("/v1/unified/auth/mfa/verify", "POST", JSONObject().put("challenge", challenge).put("code", value)) { result ->
                        submit.isEnabled = true; submit.text = "验证并登录"
                        result.onSuccess { LoginScreen.handleLoginResponse(activity, it) }
                        result.onFailure { error.visibility = View.VISIBLE; error.text = it.message ?: "验证失败" }
                    }
                }
                submit.textSize = 16f
                addView(submit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 50)).apply { topMargin = NativeUi.dp(activity, 14) })
            } else {
                addView(NativeUi.text(activity, "等待其他设备批准…", 13f, false, NativeUi.muted).apply {
                    gravity = Gravity.CENTER
                    NativeUi.margins(this, activity, top = 24)
                })
                NativeUi.margins(error, activity, top = 10)
                addView(error)
                // Must be set before poll(), which returns at once while polling is false.
                polling = true
                poll()
                // Leaving the screen any way (cancel, back, a new root, the activity's end)
                // detaches it, which ends polling and drops the pending re-poll.
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View) = Unit
                    override fun onViewDetachedFromWindow(view: View) {
                        polling = false
                        handler.removeCallbacksAndMessages(null)
                    }
                })
            }
            addView(NativeUi.text(activity, "取消并返回登录", 13f, false, Color.rgb(116, 129, 152)).apply {
                gravity = Gravity.CENTER
                setPadding(0, NativeUi.dp(activity, 16), 0, 0)
                setOnClickListener { polling = false; activity.showRoot(LoginScreen()) }
            })
        }
        return NativeUi.scroll(activity, layout)
    }
}

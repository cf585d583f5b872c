/*
 * Builds the signed-out entry point and the pieces it shares with nearby screens: a brand image,
 * layered translucent circles, a gradient backdrop, a titled page scaffold and two input
 * validators. LoginScreen builds its form on the backdrop inside a scroll view. Tapping sign-in
 * checks the fields locally, locks the button, and posts the lowercased login, the password and
 * the device identity to the unified login endpoint. The JSON reply goes to handleLoginResponse,
 * which stores a session or routes to a second-factor or pending-deletion screen. Social sign-in
 * first gets a one-time code from SocialAuthManager and posts it, and a reply with a binding
 * ticket is diverted to binding instead.
 */
package com.altenex.mail

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

/**
 * This sets only the image and its scaling, with no size. Callers give the layout params and may
 * add a background, as the login header does.
 */
internal fun brandLogo(context: Context) = ImageView(context).apply {
    setImageResource(R.drawable.splash_brand_mark)
    scaleType = ImageView.ScaleType.CENTER_INSIDE
}

/**
 * The three ovals all fill the frame, but they are inset by 0, 18 and 36dp and use alpha/3,
 * alpha/2 and the full alpha. The smaller circles are therefore more opaque, and overlapping they
 * grow denser toward the centre. With an alpha of 40 the rings get 13, 20 and 40, because the
 * division is integer division.
 */
internal fun softBlob(context: Context, color: Int, alpha: Int): FrameLayout = FrameLayout(context).apply {
    addView(View(context).apply { background = NativeUi.oval(Color.argb(alpha / 3, Color.red(color), Color.green(color), Color.blue(color))) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    addView(View(context).apply { background = NativeUi.oval(Color.argb(alpha / 2, Color.red(color), Color.green(color), Color.blue(color))) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { setMargins(NativeUi.dp(context, 18), NativeUi.dp(context, 18), NativeUi.dp(context, 18), NativeUi.dp(context, 18)) })
    addView(View(context).apply { background = NativeUi.oval(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { setMargins(NativeUi.dp(context, 36), NativeUi.dp(context, 36), NativeUi.dp(context, 36), NativeUi.dp(context, 36)) })
}

/**
 * The sign-in screens' backdrop: a soft gradient, and a 250dp blob whose negative top and end
 * margins hang part of it past the top-right corner of the screen.
 */
internal fun signInBackdrop(context: Context) = FrameLayout(context).apply {
    background = NativeUi.gradient(intArrayOf(Color.rgb(248, 251, 255), Color.rgb(238, 244, 255), Color.rgb(232, 240, 255)), 0)
    // The 250dp blob is pushed 105dp up and 95dp right, so only its lower-left part stays on
    // screen.
    addView(softBlob(context, Color.rgb(64, 119, 255), 40), FrameLayout.LayoutParams(NativeUi.dp(context, 250), NativeUi.dp(context, 250), Gravity.TOP or Gravity.END).apply {
        topMargin = -NativeUi.dp(context, 105)
        rightMargin = -NativeUi.dp(context, 95)
    })
}

/**
 * This returns a padded column that already holds the page header and a muted subtitle, and
 * callers append their own content below. onBack defaults to navigateBack, so a caller passes one
 * only to go somewhere else.
 */
internal fun MainActivity.standardPage(
    title: String,
    subtitle: String,
    onBack: () -> Unit = { navigateBack() }
) = NativeUi.column(this).apply {
    setPadding(NativeUi.dp(this@standardPage, 18), NativeUi.dp(this@standardPage, 24), NativeUi.dp(this@standardPage, 18), NativeUi.dp(this@standardPage, 30))
    addView(NativeUi.pageHeader(this@standardPage, title, onBack))
    addView(NativeUi.text(this@standardPage, subtitle, 12f, false, NativeUi.muted).apply {
        setLineSpacing(0f, 1.35f)
        NativeUi.margins(this, this@standardPage, top = 6, bottom = 16)
    })
}

internal fun validVerificationIdentifier(channel: String, value: String) =
    if (channel == "sms") value.matches(Regex("^1[3-9]\\d{9}$"))
    else value.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))

/**
 * A local part is 1 to 64 characters from lowercase letters, digits, dot, underscore and hyphen,
 * and it must start and end with a letter or digit. "a" and "a.b-1" pass. "a-", ".a" and "Abc"
 * fail, the last because uppercase is rejected rather than folded.
 */
internal fun validMailboxLocalPart(value: String) = value.matches(Regex("^[a-z0-9](?:[a-z0-9._-]{0,62}[a-z0-9])?$"))

/**
 * The signed-out root: sign-in with a unified account, or with a mailbox address and that
 * mailbox's own password, plus the ways to registration, password reset, the legal texts and
 * social sign-in. Every sign-in answer goes through handleLoginResponse.
 */
class LoginScreen : NativeScreen {
    // The backdrop is the root, and the scrolling page is added over it last. The blob therefore
    // stays fixed while the form scrolls.
    override fun create(activity: MainActivity): View {
        val root = signInBackdrop(activity)
        val page = NativeUi.column(activity).apply {
            setPadding(NativeUi.dp(activity, 22), NativeUi.dp(activity, 40), NativeUi.dp(activity, 22), NativeUi.dp(activity, 18))
        }
        NativeUi.applyTopInset(page, 40)

        page.addView(NativeUi.column(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(brandLogo(activity).apply {
                background = NativeUi.rounded(Color.WHITE, 0, NativeUi.dp(activity, 18))
                clipToOutline = true
                elevation = NativeUi.dp(activity, 6).toFloat()
            }, LinearLayout.LayoutParams(NativeUi.dp(activity, 64), NativeUi.dp(activity, 64)))
            addView(NativeUi.text(activity, "云帆邮箱", 24f, true, Color.rgb(16, 28, 51)).apply {
                gravity = Gravity.CENTER
                NativeUi.margins(this, activity, top = 14)
            })
            addView(NativeUi.text(activity, "使用统一账号或邮箱账号登录", 12f, false, Color.rgb(114, 128, 154)).apply {
                gravity = Gravity.CENTER
                NativeUi.margins(this, activity, top = 7)
            })
            NativeUi.margins(this, activity, bottom = 22)
        })

        val account = NativeUi.addLeadingIcon(NativeUi.field(activity, "统一账号或邮箱地址").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }, R.drawable.ic_person)
        val password = NativeUi.addLeadingIcon(NativeUi.field(activity, "登录密码", true).apply {
            // Leaves room for the show/hide eye drawn over the field's end.
            setPadding(paddingLeft, paddingTop, NativeUi.dp(activity, 46), paddingBottom)
        }, R.drawable.ic_lock)
        // This lives only in this view's closure and starts false, so the first tap on the eye
        // reveals the password.
        var passwordVisible = false
        val eye = NativeUi.icon(activity, R.drawable.ic_eye, NativeUi.muted, 20, "显示密码").apply {
            isClickable = true
            isFocusable = true
            setOnClickListener {
                passwordVisible = !passwordVisible
                // The class is or-ed back in because the assignment replaces every flag; the caret
                // goes back to the end, since changing the type can move it.
                password.inputType = InputType.TYPE_CLASS_TEXT or
                    (if (passwordVisible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD)
                password.setSelection(password.text.length)
                setImageResource(if (passwordVisible) R.drawable.ic_eye_off else R.drawable.ic_eye)
                contentDescription = if (passwordVisible) "隐藏密码" else "显示密码"
            }
        }

        val form = NativeUi.column(activity)
        form.addView(account, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        form.addView(FrameLayout(activity).apply {
            addView(password, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The eye is added after the field in the same frame, so it draws on top at the
            // field's end, vertically centred in a 44×52dp touch area.
            addView(eye, FrameLayout.LayoutParams(NativeUi.dp(activity, 44), NativeUi.dp(activity, 52), Gravity.END or Gravity.CENTER_VERTICAL))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = NativeUi.dp(activity, 12) })
        form.addView(NativeUi.text(activity, "邮箱地址登录时请输入该邮箱的独立密码，独立登录只能访问当前邮箱", 11f, false, Color.rgb(151, 162, 180)).apply {
            setLineSpacing(0f, 1.25f)
            NativeUi.margins(this, activity, top = 9)
        })
        form.addView(NativeUi.row(activity).apply {
            addView(link(activity, "注册个人邮箱") { activity.navigate(RegistrationScreen()) }, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 36), 1f))
            addView(link(activity, "忘记密码？") { activity.navigate(ResetPasswordScreen()) }.apply { gravity = Gravity.CENTER_VERTICAL or Gravity.END },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(activity, 36)))
            NativeUi.margins(this, activity, top = 6, bottom = 8)
        })
        // lateinit lets the click lambda relabel and lock the button it is passed to.
        lateinit var submit: Button
        submit = NativeUi.button(activity, "登录") {
            val login = account.text.toString().trim().lowercase()
            if (login.isBlank()) {
                activity.toast("请输入统一账号或邮箱地址")
                return@button
            }
            // Only an empty password is rejected here, so a password of spaces still reaches the
            // server.
            if (password.text.isNullOrEmpty()) {
                activity.toast("请输入登录密码")
                return@button
            }
            // Locked until the answer arrives, so repeated taps send no second sign-in.
            submit.isEnabled = false
            submit.text = "正在登录…"
            activity.api.request(
                "/v1/unified/auth/login",
                "POST",
                JSONObject()
                    .put("login", login)
                    .put("password", password.text.toString())
                    .put("deviceName", DeviceIdentity.deviceName(activity))
                    .put("deviceId", DeviceIdentity.deviceId(activity))
            ) { result ->
                submit.isEnabled = true
                // Together with the line above, this unlocks and relabels the button before the
                // result is read, on success and on failure alike, so a failed attempt leaves the
                // form ready to retry.
                submit.text = "登录"
                result.onSuccess { handleLoginResponse(activity, it) }
                // The message from the failure is shown when it has one, and otherwise the generic
                // sign-in failure text.
                result.onFailure { activity.toast(it.message ?: "登录失败", true) }
            }
        }.apply { textSize = 16f }
        form.addView(submit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 52)))
        page.addView(NativeUi.card(activity, form, 20))

        // Only the providers this build has an app id for are offered.
        val providers = listOf(
            Triple("wechat", R.drawable.social_wechat, "微信登录"),
            Triple("alipay", R.drawable.social_alipay, "支付宝登录"),
            Triple("douyin", R.drawable.social_douyin, "抖音登录"),
        ).filter { SocialAuthManager.supports(it.first) }
        // With no supported provider, both the "other sign-in methods" caption and the icon row
        // are left out, not shown empty.
        if (providers.isNotEmpty()) {
            page.addView(NativeUi.text(activity, "其他登录方式", 11f, false, Color.rgb(139, 152, 174)).apply {
                gravity = Gravity.CENTER
                NativeUi.margins(this, activity, top = 24, bottom = 12)
            })
            page.addView(NativeUi.row(activity).apply {
                gravity = Gravity.CENTER
                providers.forEach { (provider, icon, title) ->
                    addView(ImageView(activity).apply {
                        setImageResource(icon)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        contentDescription = title
                        setPadding(NativeUi.dp(activity, 9), NativeUi.dp(activity, 9), NativeUi.dp(activity, 9), NativeUi.dp(activity, 9))
                        background = NativeUi.oval(Color.WHITE)
                        elevation = NativeUi.dp(activity, 3).toFloat()
                        isClickable = true
                        isFocusable = true
                        // The provider key from the triple ("wechat", "alipay" or "douyin") is
                        // what socialLogin hands to SocialAuthManager.
                        setOnClickListener { socialLogin(activity, provider) }
                    }, LinearLayout.LayoutParams(NativeUi.dp(activity, 48), NativeUi.dp(activity, 48)).apply {
                        marginStart = NativeUi.dp(activity, 12)
                        marginEnd = NativeUi.dp(activity, 12)
                    })
                }
            })
        }

        // Both links open the same LegalScreen: false gives the user agreement and true the
        // privacy policy.
        page.addView(NativeUi.row(activity).apply {
            gravity = Gravity.CENTER
            addView(NativeUi.text(activity, "登录即表示同意", 11f, false, Color.rgb(139, 152, 174)))
            addView(link(activity, "《用户协议》") { activity.navigate(LegalScreen(false)) }.apply { textSize = 11f })
            addView(NativeUi.text(activity, "和", 11f, false, Color.rgb(139, 152, 174)))
            addView(link(activity, "《隐私政策》") { activity.navigate(LegalScreen(true)) }.apply { textSize = 11f })
            NativeUi.margins(this, activity, top = 26)
        })
        page.addView(NativeUi.text(activity, "Copyright © 2026 Example Corp.", 11f, false, Color.rgb(139, 152, 174)).apply {
            gravity = Gravity.CENTER
            NativeUi.margins(this, activity, top = 14, bottom = 18)
        })

        // isFillViewport stretches the page to at least the screen height when its content is
        // shorter, so the column's padding and layout still span the whole screen.
        root.addView(ScrollView(activity).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return root
    }

    // This gives bold 12sp blue text that is clickable and focusable. Callers override its gravity
    // or size afterwards where a row needs it.
    private fun link(activity: MainActivity, title: String, onClick: () -> Unit) =
        NativeUi.text(activity, title, 12f, true, NativeUi.blue).apply {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /**
     * The provider's app authorizes, and its one-time code signs in. An identity bound to no
     * account answers with a binding ticket, which opens the binding screen instead.
     */
    private fun socialLogin(activity: MainActivity, provider: String) = SocialAuthManager.authorize(provider) { result ->
        result.onSuccess { (name, code) ->
            activity.api.request(
                "/v1/unified/auth/social/login",
                "POST",
                JSONObject()
                    .put("provider", name)
                    .put("code", code)
                    .put("deviceName", DeviceIdentity.deviceName(activity))
                    .put("deviceId", DeviceIdentity.deviceId(activity))
            ) { login ->
                login.onSuccess { data ->
                    val ticket = data.optString("bindingTicket")
                    // optString gives "" for a missing key, so a reply without bindingTicket takes
                    // the normal sign-in path.
                    if (ticket.isNotBlank()) activity.navigate(SocialBindingScreen(name, ticket)) else handleLoginResponse(activity, data)
                }
                // A failure here comes from the server request, after authorization already
                // succeeded.
                login.onFailure { activity.toast(it.message ?: "登录失败", true) }
            }
        }
        // This failure comes from the provider's authorization step, so nothing was sent to the
        // server.
        result.onFailure { activity.toast(it.message ?: "授权失败", true) }
    }

    companion object {
        /**
         * A session (non-blank token) is saved and opens mail, or the account screen when it has
         * no mailbox, as MainActivity routes at launch; an "mfa" answer opens the second factor
         * and a "deletion" answer the pending-deletion choice.
         */
        fun handleLoginResponse(activity: MainActivity, response: JSONObject) {
            // optJSONObject yields null both when the key is absent and when it is not an object,
            // and either way that branch is skipped.
            val mfa = response.optJSONObject("mfa")
            val deletion = response.optJSONObject("deletion")
            // The branches are checked in order: a non-blank token wins even if mfa or deletion is
            // also present, and mfa is checked before deletion. A reply matching none of them only
            // shows a toast.
            when {
                response.optString("token").isNotBlank() -> {
                    activity.session.save(response)
                    activity.onSessionAuthenticated()
                    // selectedAccount is read after save, so it reflects the account state in the
                    // response just stored. showRoot replaces the stack rather than pushing on top
                    // of the login screen.
                    activity.showRoot(if (activity.session.selectedAccount != null) MailScreen() else AccountScreen())
                }
                // Missing challenge, method or masked-destination fields reach the second-factor
                // screen as empty strings.
                mfa != null -> activity.navigate(MFAChallengeScreen(mfa.optString("challenge"), mfa.optString("method"), mfa.optString("maskedDestination")))
                deletion != null -> activity.navigate(
                    DeletionPendingScreen(deletion.optString("challenge"), deletion.optString("requestedAt"), deletion.optString("deletesAt"), deletion.optString("message"))
                )
                else -> activity.toast("登录失败，请稍后重试", true)
            }
        }

        /**
         * Saves the new session and shows the success sheet as root; that sheet marks the session
         * authenticated itself once the user goes on.
         */
        fun handleRegistrationResponse(activity: MainActivity, response: JSONObject) {
            activity.session.save(response)
            // Unlike the login path, this saves whatever the response holds without checking for a
            // token, and an absent mailbox is passed on as an empty string.
            activity.showRoot(RegistrationSuccessScreen(response.optString("mailbox")))
        }
    }
}

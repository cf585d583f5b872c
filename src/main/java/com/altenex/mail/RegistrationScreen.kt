/*
 * Builds the personal mailbox registration screen in code: a grey root holding a scrollable sheet
 * with a header, a promo card, the input rows, an agreement row and a submit button. The inputs
 * feed three server calls: an availability check for the mailbox prefix, an SMS code request that
 * runs only after a slide captcha, and the final registration POST, whose success response goes to
 * LoginScreen.handleRegistrationResponse. The send-code and submit buttons both read the agree
 * checkbox. When it is unchecked they open the consent dialog, whose callback ticks the box and
 * then reruns the action. performRegistration is captured by the submit button before it is
 * assigned near the end, and it is set before create returns the view.
 */
package com.altenex.mail

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

/**
 * Implements NativeScreen with a single create call that builds a new view tree each time. All
 * screen state lives in locals captured by click and focus lambdas, not in fields.
 */
class RegistrationScreen : NativeScreen {
    override fun create(activity: MainActivity): View {
        val context = activity
        // Local extension so sizes below read as 20.dp(). The conversion itself is left to
        // NativeUi.dp with this activity as context.
        fun Int.dp(): Int = NativeUi.dp(context, this)
        val root = FrameLayout(context).apply { setBackgroundColor(Color.rgb(226, 229, 235)) }
        val content = NativeUi.column(context).apply { setPadding(20.dp(), 12.dp(), 20.dp(), 30.dp()) }

        // Shared factory for every text input. It has no background and no padding, so the visible
        // box comes from fieldContainer or prefixInputBox. The password flag only picks the
        // initial input type, and mailbox, smsPhone and smsCode overwrite inputType afterwards.
        fun field(hint: String, password: Boolean = false): EditText = EditText(context).apply {
            this.hint = hint
            textSize = 13f
            setTextColor(Color.rgb(23, 35, 58))
            setHintTextColor(Color.rgb(175, 182, 195))
            setPadding(0, 0, 0, 0)
            background = null
            setSingleLine(true)
            inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
        }
        // Wraps an input in a rounded row with an optional 17dp-wide leading slot. If both iconRes
        // and prefixText are given, the icon wins, because the elvis branch only runs when iconRes
        // is null. The input takes the remaining width through weight 1.
        fun fieldContainer(input: EditText, iconRes: Int? = null, prefixText: String? = null): LinearLayout =
            NativeUi.row(context).apply {
            setPadding(12.dp(), 0, 12.dp(), 0)
            background = NativeUi.rounded(Color.rgb(239, 243, 249), 0, 10.dp())
            iconRes?.let {
                addView(
                    ImageView(context).apply {
                        setImageResource(it)
                        setColorFilter(NativeUi.muted)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    LinearLayout.LayoutParams(17.dp(), 46.dp())
                )
            } ?: prefixText?.let {
                addView(
                    NativeUi.text(context, it, 18f, false, Color.rgb(141, 151, 169)).apply {
                        gravity = Gravity.CENTER
                    },
                    LinearLayout.LayoutParams(17.dp(), 46.dp())
                )
            }
            addView(
                input,
                LinearLayout.LayoutParams(0, 46.dp(), 1f).apply {
                    // Adds a gap only when a leading slot exists; without one, the input starts
                    // right at the row padding.
                    if (iconRes != null || prefixText != null) marginStart = 10.dp()
                }
            )
            // Focus swaps in a new rounded background with a 1dp blue stroke, and losing focus
            // sets stroke color and width back to 0. This call replaces any focus listener already
            // set on the EditText.
            input.setOnFocusChangeListener { _, focused ->
                background = NativeUi.rounded(Color.rgb(239, 243, 249), if (focused) Color.rgb(37, 99, 235) else 0, 10.dp(), (if (focused) 1 else 0).dp())
            }
        }
        // The dialog callback ticks the checkbox before running the pending action. As a result,
        // that action sees agree as checked and does not open the prompt a second time.
        fun showAgreementPrompt(agree: CheckBox, confirmAction: () -> Unit) {
            AgreementConsentDialog.show(activity, "继续并注册") {
                agree.isChecked = true
                confirmAction()
            }
        }

        // buttonTintList is cleared so the custom drawable keeps its own colors. Zero padding and
        // minimum sizes let it fit the 20dp slot in the agreement row.
        val agree = CheckBox(context).apply {
            buttonTintList = null
            setButtonDrawable(activity.getDrawable(R.drawable.agreement_checkbox))
            background = null
            setPadding(0, 0, 0, 0)
            minWidth = 0
            minHeight = 0
        }
        // Declared lateinit so the submit button and the consent callback can capture it. The
        // validation lambda that reads all the fields is assigned further down.
        lateinit var performRegistration: () -> Unit

        val header = FrameLayout(context)
        header.addView(NativeUi.text(context, "注册个人邮箱", 17f, true, Color.rgb(24, 25, 28)).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 44.dp()))
        header.addView(NativeUi.text(context, "取消", 14f, false, Color.rgb(10, 132, 255)).apply {
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            background = NativeUi.rounded(Color.WHITE, 0, 18.dp())
            elevation = 2.dp().toFloat()
            setOnClickListener { activity.navigateBack() }
        }, FrameLayout.LayoutParams(56.dp(), 36.dp(), Gravity.START or Gravity.CENTER_VERTICAL))
        content.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 44.dp()))

        val gift = NativeUi.column(context).apply {
            setPadding(14.dp(), 14.dp(), 14.dp(), 14.dp())
            background = NativeUi.rounded(Color.rgb(231, 242, 255), 0, 14.dp())
            addView(NativeUi.row(context).apply {
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_gift)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(19.dp(), 19.dp()))
                addView(NativeUi.text(context, "个人免费邮箱", 15f, true, Color.rgb(37, 99, 235)), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = 7.dp()
                })
            })
            addView(NativeUi.text(context, "为你打造专属的 @mailbox.example 个人邮箱\n注册即用，支持多种登录方式", 12f, false, Color.rgb(115, 126, 146)).apply {
                setLineSpacing(0f, 1.3f)
                NativeUi.margins(this, context, top = 7)
            })
        }
        content.addView(gift, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = 10.dp()
            bottomMargin = 18.dp()
        })

        val name = field("姓名或昵称")
        val mailbox = field("邮箱前缀").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        val smsPhone = field("请输入手机号").apply { inputType = InputType.TYPE_CLASS_PHONE }
        val smsCode = field("请输入短信验证码").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val password = field("设置密码（至少 8 位）", true)
        val confirmPassword = field("再次输入密码", true)

        content.addView(fieldContainer(name, R.drawable.ic_lucide_user_round))
        // Stays hidden until the first successful check. After that it stays visible and only
        // changes on later checks, not when the prefix is edited.
        val availability = NativeUi.text(context, "", 11f, false, NativeUi.muted).apply { visibility = View.GONE }
        // Built by hand instead of with fieldContainer because it needs a trailing domain suffix
        // after the input. Its focus highlight repeats the same rounded style.
        val prefixInputBox = NativeUi.row(context).apply {
            setPadding(12.dp(), 0, 12.dp(), 0)
            background = NativeUi.rounded(Color.rgb(239, 243, 249), 0, 10.dp())
            addView(NativeUi.icon(context, R.drawable.ic_lucide_at_sign, NativeUi.muted, 17),
                LinearLayout.LayoutParams(17.dp(), 46.dp()).apply { marginEnd = 10.dp() })
            addView(mailbox, LinearLayout.LayoutParams(0, 46.dp(), 1f))
            addView(NativeUi.text(context, "@mailbox.example", 13f, false, Color.rgb(115, 126, 146)).apply {
                gravity = Gravity.CENTER_VERTICAL
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 46.dp()))
            mailbox.setOnFocusChangeListener { _, focused ->
                background = NativeUi.rounded(Color.rgb(239, 243, 249), if (focused) Color.rgb(37, 99, 235) else 0, 10.dp(), (if (focused) 1 else 0).dp())
            }
        }
        val mailboxCheck = NativeUi.button(context, "检查", false) {
            // Normalized the same way as in performRegistration. For example, "  Alice.W " is
            // checked as "alice.w".
            val localPart = mailbox.text.toString().trim().lowercase()
            if (!validMailboxLocalPart(localPart)) {
                activity.toast("前缀需以字母或数字开头结尾，中间可用 . _ -")
                return@button
            }
            // The prefix is passed through ApiClient.query before going into the query string. The
            // response's available flag picks the green or red message, and for a free prefix the
            // message shows the server's mailbox field.
            activity.api.request("/v1/public/personal/mailbox-availability?localPart=${ApiClient.query(localPart)}") { result ->
                result.getOrNull()?.let { response ->
                    val available = response.optBoolean("available")
                    availability.text = if (available) "✓ ${response.optString("mailbox")} 可以注册" else "该邮箱地址不可用，请更换"
                    availability.setTextColor(if (available) Color.rgb(22, 163, 74) else Color.rgb(220, 38, 38))
                    availability.visibility = View.VISIBLE
                }
                // A failure only shows a toast; the availability line keeps whatever the previous
                // check wrote.
                result.exceptionOrNull()?.let { activity.toast(it.message ?: "检查失败") }
            }
        }.apply {
            textSize = 13f
            minHeight = 46.dp()
            setTextColor(Color.rgb(37, 99, 235))
            background = NativeUi.rounded(Color.rgb(232, 239, 255), 0, 10.dp())
        }
        content.addView(NativeUi.row(context).apply {
            addView(prefixInputBox, LinearLayout.LayoutParams(0, 46.dp(), 1f))
            addView(mailboxCheck, LinearLayout.LayoutParams(68.dp(), 46.dp()).apply { marginStart = 10.dp() })
            NativeUi.margins(this, context, top = 10)
        })
        content.addView(availability.apply { NativeUi.margins(this, context, top = 7) })
        content.addView(fieldContainer(smsPhone, R.drawable.ic_lucide_smartphone).apply { NativeUi.margins(this, context, top = 10) })

        // The button clicks itself again once the agreement has been accepted
        lateinit var sendCodeButton: Button
        // Checks run in this order: agreement, then phone format, then captcha. The request body
        // carries the phone together with the ticket handed back to the SlideCaptchaHelper
        // callback.
        sendCodeButton = NativeUi.button(context, "发送验证码", false) {
            if (!agree.isChecked) {
                showAgreementPrompt(agree) { sendCodeButton.performClick() }
                return@button
            }
            // The trimmed phone is read here, before the captcha opens, so edits made while the
            // captcha is showing do not change the number sent.
            val phone = smsPhone.text.toString().trim()
            if (!validVerificationIdentifier("sms", phone)) {
                activity.toast("请输入正确的手机号")
                return@button
            }
            SlideCaptchaHelper.show(activity, "验证通过后将发送注册验证码") { ticket ->
                activity.api.request(
                    "/v1/public/personal/registration/code",
                    "POST",
                    JSONObject().put("phone", phone).put("captchaTicket", ticket)
                ) { result ->
                    result.getOrNull()?.let { activity.toast("短信验证码已发送") }
                    result.exceptionOrNull()?.let { activity.toast(it.message ?: "发送失败") }
                }
            }
        }.apply {
            textSize = 12f
            minHeight = 46.dp()
            setTextColor(Color.rgb(37, 99, 235))
            background = NativeUi.rounded(Color.rgb(232, 239, 255), 0, 10.dp())
        }
        content.addView(NativeUi.row(context).apply {
            addView(fieldContainer(smsCode, R.drawable.ic_lucide_shield_check), LinearLayout.LayoutParams(0, 46.dp(), 1f))
            addView(sendCodeButton, LinearLayout.LayoutParams(104.dp(), 46.dp()).apply { marginStart = 10.dp() })
            NativeUi.margins(this, context, top = 10)
        })
        content.addView(fieldContainer(password, R.drawable.ic_lucide_key_round).apply { NativeUi.margins(this, context, top = 10) })
        content.addView(fieldContainer(confirmPassword, R.drawable.ic_lucide_key_round).apply { NativeUi.margins(this, context, top = 10) })

        // Tapping the row or its label toggles agree. The two bracketed titles navigate to
        // LegalScreen instead, with false for the first title and true for the second.
        content.addView(NativeUi.row(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setOnClickListener { agree.isChecked = !agree.isChecked }
            addView(agree, LinearLayout.LayoutParams(20.dp(), 20.dp()))
            addView(NativeUi.text(context, "我已阅读、理解并同意以下协议", 10.5f, false, Color.rgb(115, 126, 146)).apply {
                setOnClickListener { agree.isChecked = !agree.isChecked }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = 6.dp() })
            addView(NativeUi.text(context, "《用户协议》", 10.5f, false, Color.rgb(37, 99, 235)).apply {
                setOnClickListener { activity.navigate(LegalScreen(false)) }
            })
            addView(NativeUi.text(context, "和", 10.5f, false, Color.rgb(115, 126, 146)))
            addView(NativeUi.text(context, "《隐私政策》", 10.5f, false, Color.rgb(37, 99, 235)).apply {
                setOnClickListener { activity.navigate(LegalScreen(true)) }
            })
            NativeUi.margins(this, context, top = 12)
        })

        val submit = NativeUi.button(context, "创建个人邮箱并登录") {
            // With the box unchecked, the click goes through the consent dialog, whose callback
            // ticks it and then calls performRegistration. With the box checked, validation runs
            // at once.
            if (!agree.isChecked) showAgreementPrompt(agree, performRegistration) else performRegistration()
        }.apply {
            textSize = 16f
            elevation = 0f
            background = NativeUi.rounded(Color.rgb(10, 132, 255), 0, 14.dp())
        }
        content.addView(submit.apply { NativeUi.margins(this, context, top = 10, bottom = 52) })

        content.addView(NativeUi.text(context, "✦  个人基础版永久免费：邮箱初始 10 MB 并每日成长，另含 500 MB 网盘", 9.5f, false, Color.rgb(83, 107, 151)).apply {
            gravity = Gravity.CENTER
            setPadding(10.dp(), 9.dp(), 10.dp(), 9.dp())
            background = NativeUi.rounded(Color.rgb(239, 246, 255), 0, 10.dp())
            NativeUi.margins(this, context, top = 10)
        })

        // Checks run in a fixed order and stop at the first failure with a toast: name, phone,
        // code, prefix, password length, password match. For example, a 7-character password with
        // a matching confirmation fails on length, and the match is never tested.
        performRegistration = {
            if (name.text.isNullOrBlank()) {
                activity.toast("请填写显示名称")
            } else if (!validVerificationIdentifier("sms", smsPhone.text.toString().trim())) {
                activity.toast("请输入正确的手机号")
            } else if (!smsCode.text.toString().matches(Regex("^\\d{6}$"))) {
                activity.toast("请输入 6 位验证码")
            } else {
                val localPart = mailbox.text.toString().trim().lowercase()
                if (!validMailboxLocalPart(localPart)) {
                    activity.toast("邮箱前缀格式不正确")
                } else if (password.text.length < 8) {
                    activity.toast("密码至少 8 位")
                } else if (password.text.toString() != confirmPassword.text.toString()) {
                    activity.toast("两次输入的密码不一致")
                } else {
                    // The body rebuilds phone and prefix with the same trim and lowercase used in
                    // validation, while the code and password are sent as typed. acceptedTerms is
                    // hardcoded true; both paths into this lambda reach it with agree already
                    // checked.
                    activity.api.request(
                        "/v1/public/personal/registration",
                        "POST",
                        JSONObject()
                            .put("phone", smsPhone.text.toString().trim())
                            .put("code", smsCode.text.toString())
                            .put("mailboxLocalPart", mailbox.text.toString().trim().lowercase())
                            .put("password", password.text.toString())
                            .put("displayName", name.text.toString().trim())
                            .put("deviceName", DeviceIdentity.deviceName(context))
                            .put("deviceId", DeviceIdentity.deviceId(context))
                            .put("acceptedTerms", true)
                    ) { result ->
                        result.getOrNull()?.let {
                            // On success the whole response goes to
                            // LoginScreen.handleRegistrationResponse. On failure the error message
                            // is shown with the extra true argument to toast.
                            LoginScreen.handleRegistrationResponse(activity, it)
                        }
                        result.exceptionOrNull()?.let { activity.toast(it.message ?: "注册失败", true) }
                    }
                }
            }
            Unit
        }

        // Rounded only at the top corners
        val sheetBackground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.rgb(245, 247, 251))
            val radius = 28.dp().toFloat()
            // The array is four x/y pairs in top-left, top-right, bottom-right, bottom-left order,
            // so the 28dp radius lands on the first two corners.
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }
        val scroll = ScrollView(context).apply {
            // isFillViewport lets the content column grow to the viewport height when the form is
            // shorter than the screen.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            background = sheetBackground
            addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The 8dp top margin leaves a strip of the grey root visible above the sheet's rounded
        // corners.
        root.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { topMargin = 8.dp() })
        return root
    }
}

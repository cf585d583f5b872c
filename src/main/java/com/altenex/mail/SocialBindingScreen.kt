/*
 * Builds the screen shown after a third-party authorization succeeds, where the user links that
 * identity to an existing account by password or by a one-time code. create assembles the whole
 * view tree in one pass. Mode, channel, password visibility and countdown live in local variables
 * that the click handlers, refreshMode and refreshChannel all close over. The code path sends a
 * captcha-gated request for a code and runs a main-thread countdown. Submitting goes through
 * submitBinding, which validates the active form, posts it with the binding ticket and device
 * identity, and hands a successful response to LoginScreen.handleLoginResponse.
 */
package com.altenex.mail

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject

/**
 * provider is used only to pick the display name through socialName, and bindingTicket is copied
 * unchanged into every bind request payload.
 */
class SocialBindingScreen(
    private val provider: String,
    private val bindingTicket: String,
) : NativeScreen {
    /**
     * Views are built top to bottom in one pass, but their behaviour is wired only after every
     * view exists. refreshChannel and refreshMode then run once near the end to put the form into
     * its starting state.
     */
    override fun create(activity: MainActivity): View = with(activity) {
            val root = signInBackdrop(activity)
            val page = NativeUi.column(activity).apply {
                setPadding(NativeUi.dp(activity, 21), NativeUi.dp(activity, 32), NativeUi.dp(activity, 21), NativeUi.dp(activity, 18))
            }
            // Replaces only the page's top padding with the status-bar inset plus 8dp and keeps
            // the 21/18dp sides and bottom. The insets are returned unchanged, so child views
            // still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                page.setPadding(NativeUi.dp(activity, 21), top + NativeUi.dp(activity, 8), NativeUi.dp(activity, 21), NativeUi.dp(activity, 18))
                insets
            }

            // A 38dp empty View on the right matches the 38dp back button on the left. This keeps
            // the weighted title centered across the row.
            page.addView(NativeUi.row(activity).apply {
                addView(NativeUi.icon(activity, R.drawable.ic_lucide_arrow_left, Color.rgb(35, 59, 104), 20, "返回").apply {
                    setPadding(NativeUi.dp(activity, 9), NativeUi.dp(activity, 9), NativeUi.dp(activity, 9), NativeUi.dp(activity, 9))
                    background = NativeUi.rounded(Color.argb(230, 255, 255, 255), Color.rgb(215, 225, 242), NativeUi.dp(activity, 11), NativeUi.dp(activity, 1))
                    setOnClickListener { navigateBack() }
                }, LinearLayout.LayoutParams(NativeUi.dp(activity, 38), NativeUi.dp(activity, 38)))
                addView(NativeUi.text(activity, "绑定已有账号", 16f, true, Color.rgb(20, 33, 58)).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(View(activity), LinearLayout.LayoutParams(NativeUi.dp(activity, 38), NativeUi.dp(activity, 38)))
                NativeUi.margins(this, activity, bottom = 12)
            })

            // Used in three texts on this screen. An unknown provider code is shown as-is because
            // socialName falls back to the raw code.
            val providerName = socialName(provider)
            page.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(brandLogo(activity), LinearLayout.LayoutParams(NativeUi.dp(activity, 48), NativeUi.dp(activity, 48)))
                addView(NativeUi.text(activity, "${providerName}授权成功", 12f, true, NativeUi.blue).apply { NativeUi.margins(this, activity, top = 11) })
                addView(NativeUi.text(activity, "再完成一步即可登录", 21f, true, Color.rgb(16, 28, 51)).apply { NativeUi.margins(this, activity, top = 4) })
                addView(NativeUi.text(activity, "为保障邮箱数据安全，请验证一次你已有的示例账号。绑定后，下次可直接使用${providerName}登录。", 12f, false, Color.rgb(114, 128, 154)).apply {
                    gravity = Gravity.CENTER
                    setLineSpacing(0f, 1.35f)
                    NativeUi.margins(this, activity, top = 7)
                })
                addView(NativeUi.row(activity).apply {
                    gravity = Gravity.CENTER
                    // Step one is marked done, so it draws a filled circle with a check. Step two
                    // is not done, so it draws an outlined circle with its number.
                    addView(step("1", "第三方授权", true), LinearLayout.LayoutParams(NativeUi.dp(activity, 86), ViewGroup.LayoutParams.WRAP_CONTENT))
                    addView(View(activity).apply { setBackgroundColor(Color.rgb(142, 176, 250)) }, LinearLayout.LayoutParams(NativeUi.dp(activity, 68), NativeUi.dp(activity, 1)).apply { bottomMargin = NativeUi.dp(activity, 18) })
                    addView(step("2", "绑定账号", false), LinearLayout.LayoutParams(NativeUi.dp(activity, 86), ViewGroup.LayoutParams.WRAP_CONTENT))
                    NativeUi.margins(this, activity, top = 15)
                })
            }, 20).apply { NativeUi.margins(this, activity, bottom = 10) })

            // Screen state shared by the closures below. The form starts in password mode with SMS
            // as the code channel, and countdown is the number of seconds still shown on the
            // send-code button.
            var passwordMode = true
            var channel = "sms"
            var passwordVisible = false
            var countdown = 0
            // These are declared lateinit ahead of time because handlers and the refresh functions
            // must refer to views created further down. submit is even referenced from inside its
            // own click handler.
            lateinit var smsChip: TextView
            lateinit var mailChip: TextView
            lateinit var passwordTab: TextView
            lateinit var codeTab: TextView
            lateinit var account: EditText
            lateinit var password: EditText
            lateinit var codeInput: EditText
            lateinit var passwordBlock: LinearLayout
            lateinit var codeBlock: LinearLayout
            lateinit var channelRow: LinearLayout
            lateinit var accountHelp: TextView
            lateinit var accountLabel: TextView
            lateinit var link: TextView
            lateinit var countdownTick: Runnable
            lateinit var submit: Button

            val formCard = NativeUi.column(activity)
            passwordTab = NativeUi.text(activity, "密码验证", 13f, true, Color.rgb(113, 128, 154)).apply { gravity = Gravity.CENTER }
            codeTab = NativeUi.text(activity, "验证码验证", 13f, true, Color.rgb(113, 128, 154)).apply { gravity = Gravity.CENTER }
            formCard.addView(NativeUi.row(activity).apply {
                setPadding(NativeUi.dp(activity, 3), NativeUi.dp(activity, 3), NativeUi.dp(activity, 3), NativeUi.dp(activity, 3))
                background = NativeUi.rounded(Color.rgb(237, 242, 251), 0, NativeUi.dp(activity, 10))
                addView(passwordTab, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 35), 1f))
                addView(codeTab, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 35), 1f))
                NativeUi.margins(this, activity, bottom = 15)
            })

            // Hidden at first. refreshMode shows it only in code mode, and refreshChannel
            // highlights whichever chip matches channel.
            channelRow = NativeUi.row(activity).apply {
                visibility = View.GONE
                smsChip = NativeUi.text(activity, "短信验证码", 11f, false, Color.rgb(114, 128, 154)).apply {
                    gravity = Gravity.CENTER
                    setPadding(NativeUi.dp(activity, 11), 0, NativeUi.dp(activity, 11), 0)
                }
                mailChip = NativeUi.text(activity, "邮箱验证码", 11f, false, Color.rgb(114, 128, 154)).apply {
                    gravity = Gravity.CENTER
                    setPadding(NativeUi.dp(activity, 11), 0, NativeUi.dp(activity, 11), 0)
                }
                addView(smsChip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(activity, 28)))
                addView(mailChip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(activity, 28)).apply { marginStart = NativeUi.dp(activity, 8) })
            }
            NativeUi.margins(channelRow, activity, bottom = 12)
            formCard.addView(channelRow)

            accountLabel = fieldLabel("统一账号或邮箱账号")
            NativeUi.margins(accountLabel, activity, bottom = 6)
            formCard.addView(accountLabel)
            account = bareInput("请输入统一账号或平台邮箱")
            formCard.addView(NativeUi.row(activity).apply {
                decorateField(this, account)
                addView(NativeUi.icon(activity, R.drawable.ic_lucide_user_round, NativeUi.muted, 18), LinearLayout.LayoutParams(NativeUi.dp(activity, 18), NativeUi.dp(activity, 52)))
                addView(account, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 52), 1f).apply { marginStart = NativeUi.dp(activity, 10) })
                NativeUi.margins(this, activity, bottom = 14)
            })

            passwordBlock = NativeUi.column(activity)
            passwordBlock.addView(fieldLabel("登录密码").apply { NativeUi.margins(this, activity, bottom = 6) })
            password = bareInput("请输入对应的登录密码", password = true)
            passwordBlock.addView(NativeUi.row(activity).apply {
                decorateField(this, password)
                addView(NativeUi.icon(activity, R.drawable.ic_lucide_key_round, NativeUi.muted, 18), LinearLayout.LayoutParams(NativeUi.dp(activity, 18), NativeUi.dp(activity, 52)))
                addView(password, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 52), 1f).apply { marginStart = NativeUi.dp(activity, 10) })
                val toggle = NativeUi.text(activity, "显示", 12f, true, NativeUi.blue).apply {
                    gravity = Gravity.CENTER
                    setPadding(NativeUi.dp(activity, 8), 0, 0, 0)
                    // Flips between visible and hidden password variations. TYPE_CLASS_TEXT is
                    // or-ed back in each time because the inputType assignment replaces every
                    // flag.
                    setOnClickListener {
                        passwordVisible = !passwordVisible
                        password.inputType = (if (passwordVisible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD) or
                            InputType.TYPE_CLASS_TEXT
                        // Changing inputType can move the caret, so it is put back at the end of
                        // the current text.
                        password.setSelection(password.text.length)
                        text = if (passwordVisible) "隐藏" else "显示"
                    }
                }
                addView(toggle, LinearLayout.LayoutParams(NativeUi.dp(activity, 48), NativeUi.dp(activity, 52)))
            })
            NativeUi.margins(passwordBlock, activity, bottom = 9)
            formCard.addView(passwordBlock)

            // Hidden in the initial password mode. refreshMode swaps it with passwordBlock
            // whenever the mode changes.
            codeBlock = NativeUi.column(activity).apply { visibility = View.GONE }
            codeBlock.addView(fieldLabel("验证码").apply { NativeUi.margins(this, activity, bottom = 6) })
            // The numeric class limits the keyboard only. The six-digit format itself is enforced
            // in submitBinding.
            codeInput = bareInput("请输入 6 位验证码").apply { inputType = InputType.TYPE_CLASS_NUMBER }
            val codeRow = NativeUi.row(activity).apply {
                decorateField(this, codeInput)
                addView(ImageView(activity).apply {
                    setImageResource(R.drawable.ic_lucide_shield_check)
                    setColorFilter(NativeUi.muted)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }, LinearLayout.LayoutParams(NativeUi.dp(activity, 17), NativeUi.dp(activity, 52)))
                addView(codeInput, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 52), 1f).apply { marginStart = NativeUi.dp(activity, 8) })
            }
            // The handler is bound to the main looper, so every countdown tick runs on the UI
            // thread and can touch sendCode directly.
            val countdownHandler = Handler(Looper.getMainLooper())
            val sendCode = NativeUi.text(activity, "获取验证码", 11f, true, NativeUi.blue).apply {
                gravity = Gravity.CENTER
                background = NativeUi.rounded(Color.rgb(234, 241, 255), 0, NativeUi.dp(activity, 8))
            }
            // Ticks once per second, showing the remaining wait on the send-code button
            fun updateTimer() {
                // The button shows the current value and then decrements it. Starting at 3, it
                // shows 3s, 2s and 1s one second apart, and on the fourth run it reaches 0 and
                // becomes active again.
                if (countdown <= 0) {
                    sendCode.isEnabled = true
                    sendCode.text = "获取验证码"
                    sendCode.setTextColor(NativeUi.blue)
                    sendCode.background = NativeUi.rounded(Color.rgb(234, 241, 255), 0, NativeUi.dp(activity, 8))
                } else {
                    sendCode.isEnabled = false
                    sendCode.text = "${countdown}s"
                    sendCode.setTextColor(Color.rgb(154, 165, 183))
                    sendCode.background = NativeUi.rounded(Color.rgb(240, 243, 248), 0, NativeUi.dp(activity, 8))
                    countdown -= 1
                    // Each tick schedules the next one. The chain stops only when a run finds
                    // countdown at zero or below.
                    countdownHandler.postDelayed(countdownTick, 1000)
                }
            }
            // Assigned after updateTimer exists because the two refer to each other. updateTimer
            // posts countdownTick, and countdownTick calls updateTimer.
            countdownTick = Runnable { updateTimer() }
            sendCode.setOnClickListener {
                // Ignores taps while a countdown is still running.
                if (countdown > 0) return@setOnClickListener
                // The identifier is trimmed and lowercased the same way submitBinding does it. The
                // code is therefore requested for exactly the identifier that will later be
                // submitted.
                val target = account.text.toString().trim().lowercase()
                val valid = validVerificationIdentifier(channel, target)
                if (!valid) {
                    toast(if (channel == "sms") "请输入正确的绑定手机号" else "请输入正确的绑定邮箱")
                    return@setOnClickListener
                }
                // The code request is sent only after the slide captcha hands back a ticket. That
                // ticket travels as captchaTicket in the request body.
                SlideCaptchaHelper.show(activity, "验证通过后将发送绑定验证码") { ticket ->
                    sendCode.isEnabled = false
                    sendCode.text = "发送中"
                    // The request carries the channel selected when the tap happened. The purpose
                    // value ties the code to this binding flow.
                    api.request("/v1/unified/auth/code/send", "POST", JSONObject().put("channel", channel).put("identifier", target).put("purpose", "social_bind").put("captchaTicket", ticket)) { result ->
                        result.onSuccess { data ->
                            toast("验证码已发送")
                            // Uses the server's retryAfter, defaulting to 60. maxOf forces at
                            // least 1, so a zero reply still starts one tick and then restores the
                            // button.
                            countdown = maxOf(data.optInt("retryAfter", 60), 1)
                            countdownHandler.post(countdownTick)
                        }.onFailure {
                            // A failure that carries a positive retryAfter starts the countdown
                            // from that value. Any other failure simply re-enables the button.
                            val retryAfter = (it as? ApiFailure)?.retryAfter
                            if (retryAfter != null && retryAfter > 0) {
                                countdown = retryAfter
                                countdownHandler.post(countdownTick)
                            } else {
                                sendCode.isEnabled = true
                                sendCode.text = "获取验证码"
                            }
                            // The error toast is shown in both failure branches, including when a
                            // countdown was started.
                            toast(it.message ?: "发送失败", true)
                        }
                    }
                }
            }
            codeRow.addView(sendCode, LinearLayout.LayoutParams(NativeUi.dp(activity, 86), NativeUi.dp(activity, 32)))
            codeBlock.addView(codeRow)
            NativeUi.margins(codeBlock, activity, bottom = 9)
            formCard.addView(codeBlock)

            accountHelp = NativeUi.text(activity, "统一账号或平台邮箱均可验证", 11f, false, Color.rgb(151, 162, 180))
            link = NativeUi.text(activity, "忘记密码？使用验证码", 11f, true, NativeUi.blue)
            formCard.addView(NativeUi.row(activity).apply {
                addView(accountHelp, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(link)
                NativeUi.margins(this, activity, bottom = 13)
            })

            formCard.addView(NativeUi.row(activity).apply {
                gravity = Gravity.TOP
                addView(ImageView(activity).apply {
                    setImageResource(R.drawable.ic_lucide_shield_check)
                    setColorFilter(NativeUi.blue)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }, LinearLayout.LayoutParams(NativeUi.dp(activity, 17), NativeUi.dp(activity, 17)))
                addView(NativeUi.text(activity, "仅建立登录身份关联，不会读取或修改你的${providerName}内容", 11f, false, Color.rgb(116, 131, 156)).apply {
                    setLineSpacing(0f, 1.2f)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = NativeUi.dp(activity, 7) })
                NativeUi.margins(this, activity, bottom = 14)
            })

            // The handler reads channel at tap time because the closure sees the current var.
            // passwordMode is passed as a lambda so submitBinding reads it again when the response
            // arrives.
            submit = NativeUi.button(activity, "确认绑定并登录") {
                submitBinding(account, password, codeInput, { passwordMode }, channel, submit)
            }.apply {
                textSize = 16f
                formCard.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 52)))
            }
            formCard.addView(NativeUi.text(activity, "暂不绑定，返回登录", 12f, false, Color.rgb(119, 132, 154)).apply {
                gravity = Gravity.CENTER
                setPadding(0, NativeUi.dp(activity, 15), 0, 0)
                setOnClickListener { navigateBack() }
            })

            // Applies passwordMode to tab colours, block visibility, the forgot-password link, the
            // account label and hint, the help text and the submit title. In code mode the label
            // and hint also depend on channel.
            fun refreshMode() {
                passwordTab.setTextColor(if (passwordMode) Color.rgb(36, 95, 229) else Color.rgb(113, 128, 154))
                codeTab.setTextColor(if (passwordMode) Color.rgb(113, 128, 154) else Color.rgb(36, 95, 229))
                passwordTab.background = NativeUi.rounded(if (passwordMode) Color.WHITE else Color.TRANSPARENT, 0, NativeUi.dp(activity, 8))
                codeTab.background = NativeUi.rounded(if (passwordMode) Color.TRANSPARENT else Color.WHITE, 0, NativeUi.dp(activity, 8))
                passwordBlock.visibility = if (passwordMode) View.VISIBLE else View.GONE
                codeBlock.visibility = if (passwordMode) View.GONE else View.VISIBLE
                channelRow.visibility = if (passwordMode) View.GONE else View.VISIBLE
                link.visibility = if (passwordMode) View.VISIBLE else View.GONE
                accountLabel.text = when {
                    passwordMode -> "统一账号或邮箱账号"
                    channel == "sms" -> "绑定手机号"
                    else -> "绑定邮箱"
                }
                account.hint = when {
                    passwordMode -> "请输入统一账号或平台邮箱"
                    channel == "sms" -> "请输入绑定手机号"
                    else -> "请输入绑定邮箱"
                }
                accountHelp.text = if (passwordMode) "统一账号或平台邮箱均可验证" else "验证码 5 分钟内有效"
                submit.text = if (passwordMode) "确认绑定并登录" else "验证并完成绑定"
            }

            // Restyles both chips so the selected one gets the highlight colour, bold text and
            // blue border. It calls refreshMode only in code mode, since that is the only mode
            // where the label and hint depend on channel.
            fun refreshChannel() {
                smsChip.setTextColor(if (channel == "sms") Color.rgb(36, 95, 229) else Color.rgb(114, 128, 154))
                mailChip.setTextColor(if (channel == "email") Color.rgb(36, 95, 229) else Color.rgb(114, 128, 154))
                smsChip.typeface = Typeface.create("sans-serif", if (channel == "sms") Typeface.BOLD else Typeface.NORMAL)
                mailChip.typeface = Typeface.create("sans-serif", if (channel == "email") Typeface.BOLD else Typeface.NORMAL)
                smsChip.background = NativeUi.rounded(if (channel == "sms") Color.rgb(237, 244, 255) else Color.TRANSPARENT, if (channel == "sms") Color.rgb(157, 185, 250) else Color.rgb(216, 226, 241), NativeUi.dp(activity, 14), NativeUi.dp(activity, 1))
                mailChip.background = NativeUi.rounded(if (channel == "email") Color.rgb(237, 244, 255) else Color.TRANSPARENT, if (channel == "email") Color.rgb(157, 185, 250) else Color.rgb(216, 226, 241), NativeUi.dp(activity, 14), NativeUi.dp(activity, 1))
                if (!passwordMode) refreshMode()
            }
            // Switching channel clears any typed code, because a code from one channel is not the
            // one the other channel would send.
            smsChip.setOnClickListener { channel = "sms"; codeInput.setText(""); refreshChannel() }
            mailChip.setOnClickListener { channel = "email"; codeInput.setText(""); refreshChannel() }
            // The forgot-password link switches to code mode and clears the password field. The
            // tabs clear the code input instead.
            link.setOnClickListener { passwordMode = false; password.setText(""); refreshMode() }
            passwordTab.setOnClickListener { passwordMode = true; codeInput.setText(""); refreshMode() }
            codeTab.setOnClickListener { passwordMode = false; codeInput.setText(""); refreshMode() }
            // The initial run styles the SMS chip as selected and applies password mode. Order
            // does not matter here because refreshChannel skips refreshMode in password mode.
            refreshChannel()
            refreshMode()

            page.addView(NativeUi.card(activity, formCard, 21))
            page.addView(NativeUi.text(activity, "Copyright © 2026 Example Corp.", 11f, false, Color.rgb(139, 152, 174)).apply {
                gravity = Gravity.CENTER
                NativeUi.margins(this, activity, top = 24, bottom = 18)
            })
            // The viewport is filled so a short page still covers the screen, and the page keeps
            // wrap height so a long form can scroll.
            root.addView(ScrollView(activity).apply {
                isFillViewport = true
                isVerticalScrollBarEnabled = false
                setBackgroundColor(Color.TRANSPARENT)
                addView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            root
    }

    /**
     * Returns one step indicator: a 24dp circle above a small title.
     */
    private fun MainActivity.step(number: String, title: String, done: Boolean): LinearLayout {
        return NativeUi.column(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(FrameLayout(this@step).apply {
                // A done step gets a solid blue oval. Otherwise the rounded drawable is turned
                // into an outlined oval by overriding its shape.
                background = if (done) NativeUi.oval(NativeUi.blue) else NativeUi.rounded(Color.rgb(238, 244, 255), NativeUi.blue, NativeUi.dp(this@step, 12), NativeUi.dp(this@step, 1)).apply { shape = GradientDrawable.OVAL }
                if (done) addView(NativeUi.icon(this@step, R.drawable.ic_lucide_check, Color.WHITE, 13), FrameLayout.LayoutParams(NativeUi.dp(this@step, 15), NativeUi.dp(this@step, 15), Gravity.CENTER))
                else addView(NativeUi.text(this@step, number, 11f, true, NativeUi.blue).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }, LinearLayout.LayoutParams(NativeUi.dp(this@step, 24), NativeUi.dp(this@step, 24)))
            addView(NativeUi.text(this@step, title, 10f, true, Color.rgb(43, 97, 216)).apply { NativeUi.margins(this, this@step, top = 5) })
        }
    }

    private fun MainActivity.fieldLabel(label: String): TextView {
        return NativeUi.text(this, label, 13f, true, Color.rgb(51, 65, 91)).apply {
            setPadding(NativeUi.dp(this@fieldLabel, 2), 0, 0, 0)
        }
    }

    /**
     * Paints the field container with a 1dp border. The focus listener redraws it with a white
     * fill and a 2dp blue border while the EditText has focus.
     */
    private fun MainActivity.decorateField(container: LinearLayout, edit: EditText) {
        container.background = NativeUi.rounded(NativeUi.fieldSurface, Color.rgb(215, 224, 239), NativeUi.dp(this, 11), NativeUi.dp(this, 1))
        container.setPadding(NativeUi.dp(this, 12), 0, NativeUi.dp(this, 12), 0)
        // Setting this listener replaces any focus listener already on the EditText.
        edit.setOnFocusChangeListener { _, focused ->
            container.background = NativeUi.rounded(
                if (focused) Color.WHITE else NativeUi.fieldSurface,
                if (focused) NativeUi.blue else Color.rgb(215, 224, 239),
                NativeUi.dp(this, 11),
                NativeUi.dp(this, if (focused) 2 else 1)
            )
        }
    }

    /**
     * The EditText has no background and no padding because the decorated row around it supplies
     * the frame and insets. The password flag only picks the hidden text variation.
     */
    private fun MainActivity.bareInput(hintText: String, password: Boolean = false): EditText {
        return EditText(this).apply {
            hint = hintText
            textSize = 15f
            setTextColor(Color.rgb(23, 35, 58))
            setHintTextColor(Color.rgb(160, 170, 188))
            setPadding(0, 0, 0, 0)
            // Removing the background removes the default underline, so only the container's
            // border shows.
            background = null
            setSingleLine(true)
            inputType = if (password) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT
            }
        }
    }

    /**
     * Validates whichever form is active, builds a payload on top of the binding ticket and device
     * identity, and posts it to the password or code endpoint. On success it delegates to
     * LoginScreen.handleLoginResponse; on failure it shows a toast. Every validation failure
     * returns before the button is touched.
     */
    private fun MainActivity.submitBinding(
        account: EditText,
        password: EditText,
        codeInput: EditText,
        passwordMode: () -> Boolean,
        channel: String,
        submit: Button
    ) {
        val activity = this
        val target = account.text.toString().trim().lowercase()
        val payload = JSONObject().put("bindingTicket", bindingTicket)
            .put("deviceName", DeviceIdentity.deviceName(activity))
            .put("deviceId", DeviceIdentity.deviceId(activity))
        val path: String
        if (passwordMode()) {
            // Password mode accepts any normalized login of at least three characters that
            // contains no space.
            if (target.length < 3 || target.contains(" ")) {
                toast("请输入正确的统一账号或邮箱账号")
                return
            }
            // An empty password stops submission before any request is made.
            if (password.text.isNullOrEmpty()) {
                toast("请输入对应的登录密码")
                return
            }
            path = "/v1/unified/auth/social/bind/password"
            payload.put("login", target).put("password", password.text.toString())
        } else {
            val valid = validVerificationIdentifier(channel, target)
            if (!valid) {
                toast(if (channel == "sms") "请输入正确的绑定手机号" else "请输入正确的绑定邮箱")
                return
            }
            // The code must be exactly six ASCII digits. For example, "12345" and "1234567" are
            // both rejected.
            if (!codeInput.text.toString().matches(Regex("^\\d{6}$"))) {
                toast("请输入 6 位验证码")
                return
            }
            path = "/v1/unified/auth/social/bind/code"
            payload.put("channel", channel).put("identifier", target).put("code", codeInput.text.toString())
        }
        // The button is disabled and dimmed until the response arrives, which prevents duplicate
        // submissions.
        submitLoading(submit, true, if (passwordMode()) "正在绑定并登录…" else "验证并完成绑定")
        api.request(path, "POST", payload) { result ->
            submitLoading(submit, false, if (passwordMode()) "确认绑定并登录" else "验证并完成绑定")
            // A successful response is assumed to be a JSONObject and is passed on for the usual
            // login handling.
            result.onSuccess { data -> LoginScreen.handleLoginResponse(activity, data) }
            result.onFailure { error -> toast(error.message ?: "绑定失败", true) }
        }
    }

    /**
     * While loading, the button is disabled and drawn at 0.9 alpha. Otherwise it is enabled at
     * full opacity, and in both cases it takes the given title.
     */
    private fun submitLoading(button: Button, loading: Boolean, title: String) {
        button.isEnabled = !loading
        button.text = title
        button.alpha = if (loading) 0.9f else 1.0f
    }

    /**
     * Known provider codes map to display names. Any other code is returned unchanged, so "github"
     * would display as "github".
     */
    private fun socialName(code: String): String {
        val values = mapOf("wechat" to "微信", "alipay" to "支付宝", "douyin" to "抖音")
        return values[code] ?: code
    }

}

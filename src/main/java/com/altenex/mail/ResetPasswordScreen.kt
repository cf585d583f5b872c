/*
 * Builds a password-reset screen entirely in code, and its click handlers share state through
 * local variables they all capture. The user picks SMS or email, enters the bound identifier,
 * passes a slide captcha and requests a code, after which the send button counts down from 60
 * seconds. Submitting checks the identifier, a six-digit code and two matching passwords on the
 * device before posting them, and a successful reset leaves only a dialog that leads back to the
 * login screen. The private helpers build the channel tabs, borderless inputs and labeled field
 * rows that create assembles into a card inside a scroll view.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import org.json.JSONObject

class ResetPasswordScreen : NativeScreen {
  /**
   * Runs inside with(activity), so bare calls such as toast, api and showRoot go to the activity,
   * and this@with is passed wherever a Context is needed; the returned root holds a full-screen
   * scroll view.
   */
  override fun create(activity: MainActivity): View = with(activity) {
    val root = FrameLayout(this).apply {
      background = NativeUi.gradient(
        intArrayOf(
          Color.rgb(248, 251, 255),
          Color.rgb(237, 243, 255),
        ),
        0,
        GradientDrawable.Orientation.TL_BR,
      )
    }
    val content = NativeUi.column(activity).apply {
      setPadding(
        NativeUi.dp(activity, 18),
        NativeUi.dp(activity, 12),
        NativeUi.dp(activity, 18),
        NativeUi.dp(activity, 30),
      )
    }
    // Holds either "sms" or "email"; both requests read it when clicked, so they always use the
    // tab selected at that moment.
    var channel = "sms"
    // Seconds left before another code may be requested; 0 means idle. Tab switches set it back to
    // 0, which also ends any pending tick chain.
    var countdown = 0
    // Both flags lock their buttons while a request is in flight; submitting is cleared only on
    // failure.
    var sending = false
    var submitting = false
    var passwordVisible = false
    val mainHandler = Handler(Looper.getMainLooper())
    // Assigned further down; renderSendCodeButton must not run before that assignment, which is
    // why the first render happens only after all views exist.
    lateinit var sendCodeButton: TextView

    // The countdown label wins over the sending label, and the button is enabled only when both
    // are idle. With countdown = 37, it shows "37s", is disabled and drawn at 0.65 alpha.
    fun renderSendCodeButton() {
      sendCodeButton.text = when {
        countdown > 0 -> "${countdown}s"
        sending -> "发送中"
        else -> "获取验证码"
      }
      sendCodeButton.isEnabled = countdown == 0 && !sending
      sendCodeButton.alpha = if (sendCodeButton.isEnabled) 1f else 0.65f
    }

    // Sets 60 seconds, renders at once and then schedules one decrement per second on the main
    // looper. After 60 callbacks countdown reaches 0, and the last tick renders the enabled label
    // without posting again.
    fun startCountdown() {
      countdown = 60
      // Ticks once per second; stops when the countdown has reached zero or was reset.
      fun tick() {
        renderSendCodeButton()
        if (countdown > 0) {
          mainHandler.postDelayed({
            // Checks again because a tab switch may have zeroed the countdown while this callback
            // was waiting; the chain then stops without another render, since the tab handler
            // already rendered.
            if (countdown > 0) {
              countdown -= 1
              tick()
            }
          }, 1000)
        }
      }
      tick()
    }

    content.addView(
      FrameLayout(activity).apply {
        addView(
          NativeUi.text(activity, "重置密码", 17f, true, Color.rgb(24, 25, 28)).apply {
            gravity = Gravity.CENTER
          },
          FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 44)),
        )
        addView(
          NativeUi.icon(activity, R.drawable.ic_lucide_arrow_left, Color.rgb(19, 33, 59), 21, "返回").apply {
            setPadding(
              NativeUi.dp(activity, 9),
              NativeUi.dp(activity, 9),
              NativeUi.dp(activity, 9),
              NativeUi.dp(activity, 9),
            )
            isClickable = true
            isFocusable = true
            background = NativeUi.oval(Color.WHITE)
            elevation = NativeUi.dp(activity, 4).toFloat()
            setOnClickListener { activity.navigateBack() }
          },
          FrameLayout.LayoutParams(
            NativeUi.dp(activity, 40),
            NativeUi.dp(activity, 40),
            Gravity.START or Gravity.CENTER_VERTICAL,
          ),
        )
      },
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 44)),
    )

    content.addView(
      NativeUi.column(activity).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        addView(
          brandLogo(activity).apply {
            background = NativeUi.rounded(Color.WHITE, 0, NativeUi.dp(activity, 18))
            clipToOutline = true
            elevation = NativeUi.dp(activity, 6).toFloat()
          },
          LinearLayout.LayoutParams(NativeUi.dp(activity, 58), NativeUi.dp(activity, 58)),
        )
        addView(
          NativeUi.text(activity, "重置统一登录密码", 21f, true, Color.rgb(19, 33, 59)).apply {
            gravity = Gravity.CENTER
            NativeUi.margins(this, activity, top = 12)
          }
        )
        addView(
          NativeUi.text(activity, "通过已绑定的手机号或邮箱验证身份", 12f, false, Color.rgb(122, 135, 156)).apply {
            gravity = Gravity.CENTER
            NativeUi.margins(this, activity, top = 8)
          }
        )
        NativeUi.margins(this, activity, top = 12, bottom = 17)
      },
    )

    val formPanel = NativeUi.column(activity).apply {
      setPadding(
        NativeUi.dp(activity, 18),
        NativeUi.dp(activity, 18),
        NativeUi.dp(activity, 18),
        NativeUi.dp(activity, 18),
      )
      background = NativeUi.rounded(
        Color.argb(245, 255, 255, 255),
        Color.rgb(223, 231, 244),
        NativeUi.dp(activity, 16),
        NativeUi.dp(activity, 1),
      )
      elevation = NativeUi.dp(activity, 8).toFloat()
    }
    val tabRow = NativeUi.row(activity).apply {
      setPadding(
        NativeUi.dp(activity, 3),
        NativeUi.dp(activity, 3),
        NativeUi.dp(activity, 3),
        NativeUi.dp(activity, 3),
      )
      background = NativeUi.rounded(Color.rgb(237, 242, 251), 0, NativeUi.dp(activity, 10))
    }
    val smsTab = createChannelTab(this, "短信重置")
    val emailTab = createChannelTab(this, "邮箱重置")
    tabRow.addView(smsTab, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 34), 1f))
    tabRow.addView(
      emailTab,
      LinearLayout.LayoutParams(0, NativeUi.dp(activity, 34), 1f).apply { marginStart = NativeUi.dp(activity, 4) },
    )
    formPanel.addView(tabRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 40)))

    val identifierInput = createBareInput(this, "请输入绑定手机号").apply {
      inputType = InputType.TYPE_CLASS_PHONE
    }
    val identifierField = createFieldBlock(this, "绑定手机号", identifierInput)
    formPanel.addView(
      identifierField.first,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = NativeUi.dp(activity, 14) },
    )

    // Restyles the selected tab, renames the first field through the label view returned by
    // createFieldBlock, and swaps the hint and keyboard type to match the channel.
    fun updateChannelUi() {
      val isSms = channel == "sms"
      smsTab.setTextColor(if (isSms) Color.rgb(36, 95, 229) else Color.rgb(116, 129, 152))
      smsTab.background = if (isSms) NativeUi.rounded(Color.WHITE, 0, NativeUi.dp(activity, 8)) else null
      emailTab.setTextColor(if (!isSms) Color.rgb(36, 95, 229) else Color.rgb(116, 129, 152))
      emailTab.background = if (!isSms) NativeUi.rounded(Color.WHITE, 0, NativeUi.dp(activity, 8)) else null
      identifierField.second.text = if (isSms) "绑定手机号" else "绑定邮箱"
      identifierInput.hint = if (isSms) "请输入绑定手机号" else "请输入绑定邮箱"
      identifierInput.inputType =
        if (isSms) InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }

    val codeInput = createBareInput(this, "请输入 6 位验证码").apply {
      inputType = InputType.TYPE_CLASS_NUMBER
      // Caps entry at six characters; shorter entries still fail the regex check on submit.
      filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
    }
    sendCodeButton = NativeUi.text(activity, "获取验证码", 11f, true, Color.rgb(36, 95, 229)).apply {
      // createFieldBlock reads this tag to give the button an 86 dp slot instead of 42 dp.
      tag = "wide"
      gravity = Gravity.CENTER
      background = NativeUi.rounded(Color.rgb(234, 241, 255), 0, NativeUi.dp(activity, 8))
      isClickable = true
      isFocusable = true
    }
    sendCodeButton.setOnClickListener {
      // Trimming and lowercasing with Locale.ROOT avoids locale-specific case rules. The submit
      // handler normalizes the same way, so the code request and the reset send an identical
      // identifier.
      val identifier = identifierInput.text.toString().trim().lowercase(Locale.ROOT)
      if (!validVerificationIdentifier(channel, identifier)) {
        toast(if (channel == "sms") "请输入正确的手机号" else "请输入正确的邮箱地址")
        return@setOnClickListener
      }
      // The code request is sent only from the captcha callback, and it forwards the ticket the
      // captcha produced.
      SlideCaptchaHelper.show(this@with, "发送重置验证码前，请先完成滑动验证") { captchaTicket ->
        sending = true
        renderSendCodeButton()
        api.request(
          path = "/v1/unified/auth/code/send",
          method = "POST",
          body = JSONObject()
            .put("channel", channel)
            .put("identifier", identifier)
            .put("purpose", "password_reset")
            .put("captchaTicket", captchaTicket),
        ) { response ->
          response.onSuccess {
            // Clears sending without rendering, because startCountdown renders immediately with
            // the 60-second label.
            sending = false
            toast("验证码已发送")
            startCountdown()
          }.onFailure {
            // With no countdown to trigger a render, this branch must render itself so the button
            // becomes enabled again.
            sending = false
            renderSendCodeButton()
            toast(it.message ?: "发送失败")
          }
        }
      }
    }
    val codeField = createFieldBlock(this, "验证码", codeInput, sendCodeButton)
    formPanel.addView(
      codeField.first,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = NativeUi.dp(activity, 14) },
    )

    val newPasswordInput = createBareInput(this, "至少 8 位字符", true)
    val confirmPasswordInput = createBareInput(this, "请再次输入新密码", true)
    // Both password fields share one mask, so a single toggle reveals or hides both. The cursor is
    // moved to the end of each field because changing the input type can reposition it.
    fun updatePasswordVisibility() {
      val mask = InputType.TYPE_CLASS_TEXT or (
        if (passwordVisible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        else InputType.TYPE_TEXT_VARIATION_PASSWORD
      )
      newPasswordInput.inputType = mask
      confirmPasswordInput.inputType = mask
      newPasswordInput.setSelection(newPasswordInput.text.length)
      confirmPasswordInput.setSelection(confirmPasswordInput.text.length)
    }
    val passwordToggle = NativeUi.text(
      activity,
      "显示",
      11f,
      true,
      Color.rgb(36, 95, 229),
    ).apply {
      gravity = Gravity.CENTER
      isClickable = true
      isFocusable = true
      setOnClickListener {
        passwordVisible = !passwordVisible
        text = if (passwordVisible) "隐藏" else "显示"
        updatePasswordVisibility()
      }
    }
    formPanel.addView(
      createFieldBlock(this, "新密码", newPasswordInput, passwordToggle).first,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = NativeUi.dp(activity, 14) },
    )

    formPanel.addView(
      createFieldBlock(this, "确认新密码", confirmPasswordInput).first,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = NativeUi.dp(activity, 14) },
    )

    formPanel.addView(
      NativeUi.row(activity).apply {
        addView(
          NativeUi.text(activity, "i", 10f, true, Color.rgb(47, 104, 235)).apply {
            gravity = Gravity.CENTER
            background = NativeUi.oval(Color.rgb(232, 240, 255))
          },
          LinearLayout.LayoutParams(NativeUi.dp(activity, 16), NativeUi.dp(activity, 16)),
        )
        addView(
          NativeUi.text(activity, "重置成功后，其他设备上的旧登录状态将失效", 11f, false, Color.rgb(124, 137, 157)),
          LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = NativeUi.dp(activity, 7) },
        )
      },
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = NativeUi.dp(activity, 14) },
    )

    val submitButton = NativeUi.text(activity, "确认重置密码", 15f, true, Color.WHITE).apply {
      gravity = Gravity.CENTER
      background = NativeUi.gradient(
        intArrayOf(Color.rgb(47, 108, 242), Color.rgb(36, 88, 213)),
        NativeUi.dp(activity, 11),
      )
      isClickable = true
      isFocusable = true
      setOnClickListener {
        // Ignores taps while a reset is pending, together with the isEnabled lock set below.
        if (submitting) return@setOnClickListener
        val identifier = identifierInput.text.toString().trim().lowercase(Locale.ROOT)
        if (!validVerificationIdentifier(channel, identifier)) {
          toast("请检查验证账号")
          return@setOnClickListener
        }
        // Requires exactly six digits; "12345" passes the length filter but is rejected here.
        if (!codeInput.text.toString().matches(Regex("^\\d{6}$"))) {
          toast("请输入 6 位验证码")
          return@setOnClickListener
        }
        // Counts characters in the new password; only the length and the match with the
        // confirmation are checked on the device.
        if (newPasswordInput.text.length < 8) {
          toast("新密码至少 8 位")
          return@setOnClickListener
        }
        if (newPasswordInput.text.toString() != confirmPasswordInput.text.toString()) {
          toast("两次输入的新密码不一致")
          return@setOnClickListener
        }
        // Locks the button and shows progress before the request, so a second tap cannot send
        // another reset.
        submitting = true
        text = "正在重置…"
        isEnabled = false
        alpha = 0.72f
        api.request(
          path = "/v1/unified/auth/password/reset",
          method = "POST",
          body = JSONObject()
            .put("channel", channel)
            .put("identifier", identifier)
            .put("code", codeInput.text.toString())
            .put("newPassword", newPasswordInput.text.toString()),
        ) { response ->
          response.onSuccess {
            // On success the button stays locked and submitting stays true. The dialog cannot be
            // dismissed except by its button, which replaces the root screen with LoginScreen.
            AlertDialog.Builder(this@with)
              .setTitle("密码重置成功")
              .setMessage("密码已更新，请使用新密码重新登录。")
              .setCancelable(false)
              .setPositiveButton("返回登录") { _, _ ->
                showRoot(LoginScreen())
              }
              .show()
          }.onFailure {
            // Restores the idle label, the enabled state and full alpha so the user can correct
            // the input and retry.
            submitting = false
            text = "确认重置密码"
            isEnabled = true
            alpha = 1f
            toast(it.message ?: "重设失败", true)
          }
        }
      }
    }
    formPanel.addView(
      submitButton,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 49)).apply { topMargin = NativeUi.dp(activity, 14) },
    )

    // Acts only when the channel actually changes. It clears both inputs and resets the countdown
    // so the send button is enabled at once for the new channel, renders, then restyles the tabs
    // and fields.
    smsTab.setOnClickListener {
      if (channel != "sms") {
        channel = "sms"
        identifierInput.text.clear()
        codeInput.text.clear()
        countdown = 0
        renderSendCodeButton()
        updateChannelUi()
      }
    }
    emailTab.setOnClickListener {
      if (channel != "email") {
        channel = "email"
        identifierInput.text.clear()
        codeInput.text.clear()
        countdown = 0
        renderSendCodeButton()
        updateChannelUi()
      }
    }
    // Brings the tabs, field labels and send button to their initial state once sendCodeButton has
    // been assigned.
    updateChannelUi()
    renderSendCodeButton()

    content.addView(formPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    content.addView(
      NativeUi.text(activity, "Copyright © 2026 Example Corp.", 10f, false, Color.rgb(145, 157, 176)).apply {
        gravity = Gravity.CENTER
      },
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = NativeUi.dp(activity, 17)
        bottomMargin = NativeUi.dp(activity, 14)
      },
    )
    // fillViewport stretches the content to the screen height when it is shorter; otherwise the
    // card scrolls.
    val scroll = ScrollView(this).apply {
      isFillViewport = true
      isVerticalScrollBarEnabled = false
      overScrollMode = View.OVER_SCROLL_NEVER
      background = null
      addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    root.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    root
  }

  /**
   * Creates a clickable, centered tab label; its text color and background are set later by
   * updateChannelUi.
   */
  private fun createChannelTab(activity: MainActivity, label: String) = NativeUi.text(
    activity,
    label,
    12f,
    true,
  ).apply {
    gravity = Gravity.CENTER
    isClickable = true
    isFocusable = true
  }

  /**
   * Leaves out the background and padding because the row built by createFieldBlock draws the
   * border and insets. The password variant starts masked.
   */
  private fun createBareInput(
    activity: MainActivity,
    hint: String,
    password: Boolean = false,
  ): EditText = EditText(activity).apply {
    this.hint = hint
    textSize = 14f
    setTextColor(Color.rgb(31, 45, 69))
    setHintTextColor(Color.rgb(187, 195, 208))
    setPadding(0, 0, 0, 0)
    background = null
    setSingleLine(true)
    inputType = if (password) {
      InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    } else {
      InputType.TYPE_CLASS_TEXT
    }
  }

  /**
   * Stacks a label over a bordered row containing the input and an optional action view. The label
   * view is returned with the block so callers can rename it later.
   */
  private fun createFieldBlock(
    activity: MainActivity,
    label: String,
    input: EditText,
    actionView: View? = null,
  ): Pair<LinearLayout, TextView> {
    val block = NativeUi.column(activity)
    val labelView = NativeUi.text(activity, label, 12f, true, Color.rgb(52, 65, 90))
    block.addView(labelView)
    val inputRow = NativeUi.row(activity).apply {
      setPadding(NativeUi.dp(activity, 12), 0, NativeUi.dp(activity, 12), 0)
      background = NativeUi.rounded(
        Color.rgb(249, 251, 255),
        Color.rgb(216, 225, 239),
        NativeUi.dp(activity, 10),
        NativeUi.dp(activity, 1),
      )
      addView(input, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 49), 1f))
      if (actionView != null) {
        // A view tagged "wide", like the send-code button, gets 86 dp; any other view, like the
        // show/hide toggle, gets 42 dp. Both are 30 dp tall.
        val width = NativeUi.dp(activity, if (actionView.tag == "wide") 86 else 42)
        addView(
          actionView,
          LinearLayout.LayoutParams(width, NativeUi.dp(activity, 30)).apply {
            marginStart = NativeUi.dp(activity, 8)
          },
        )
      }
    }
    block.addView(
      inputRow,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 49)).apply { topMargin = NativeUi.dp(activity, 6) },
    )
    // The first element is the view to add to the form; the second is the label that
    // updateChannelUi rewrites.
    return block to labelView
  }
}

/*
 * Shows a modal slide-to-gap check and passes the server-issued ticket to the caller. The flow is:
 * opening the dialog fetches a challenge; the gap is mapped from server coordinates onto the
 * on-screen track; the knob is dragged; releasing it sends the converted offset for checking. The
 * nested functions share mutable locals (challenge id, track geometry, knob position, loading and
 * verifying flags) that decide when touches and taps are accepted. A rejected or failed check
 * always fetches a fresh challenge, and the dialog closes only once a non-blank ticket arrives.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/** 内置原生滑块验证弹窗。 */
object SlideCaptchaHelper {

    /**
     * onTicket runs at most once per successful check, and only after the dialog has been
     * dismissed.
     */
    fun show(activity: MainActivity, title: String = "请完成滑动验证后再发送验证码", onTicket: (String) -> Unit) {
        val root = NativeUi.column(activity).apply {
            setPadding(NativeUi.dp(activity, 18), NativeUi.dp(activity, 16), NativeUi.dp(activity, 18), NativeUi.dp(activity, 12))
        }
        root.addView(NativeUi.text(activity, title, 15f, true))
        root.addView(NativeUi.text(activity, "请将滑块拖动到缺口位置完成验证，通过后才会发送验证码。", 12f, false, NativeUi.muted).apply {
            NativeUi.margins(this, activity, top = 8, bottom = 14)
        })

        val trackHeight = NativeUi.dp(activity, 52)
        val sliderWidth = NativeUi.dp(activity, 48)
        val sliderHeight = NativeUi.dp(activity, 44)
        val notchWidth = NativeUi.dp(activity, 44)
        val knobMargin = NativeUi.dp(activity, 4)
        val sliderContainer = FrameLayout(activity).apply {
            background = NativeUi.rounded(Color.rgb(238, 243, 251), 0, NativeUi.dp(activity, 14))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, trackHeight)
        }
        val notch = View(activity).apply {
            background = NativeUi.rounded(Color.TRANSPARENT, stroke = Color.rgb(157, 185, 250), radius = NativeUi.dp(activity, 10), strokeWidth = NativeUi.dp(activity, 2))
            visibility = View.INVISIBLE
        }
        val slider = TextView(activity).apply {
            text = "»"
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = NativeUi.gradient(intArrayOf(NativeUi.blue, NativeUi.deepBlue), NativeUi.dp(activity, 12))
            elevation = NativeUi.dp(activity, 3).toFloat()
        }
        val notchParams = FrameLayout.LayoutParams(notchWidth, NativeUi.dp(activity, 40)).apply {
            gravity = Gravity.CENTER_VERTICAL
            leftMargin = knobMargin
        }
        sliderContainer.addView(notch, notchParams)
        val sliderParams = FrameLayout.LayoutParams(sliderWidth, sliderHeight).apply {
            gravity = Gravity.CENTER_VERTICAL
            leftMargin = knobMargin
        }
        sliderContainer.addView(slider, sliderParams)
        root.addView(sliderContainer)

        val hint = NativeUi.text(activity, "正在加载验证…", 12f, false, NativeUi.muted).apply {
            gravity = Gravity.CENTER
            NativeUi.margins(this, activity, top = 12)
        }
        root.addView(hint)
        val spinner = ProgressBar(activity).apply {
            isIndeterminate = true
            NativeUi.margins(this, activity, top = 8)
            val params = layoutParams as LinearLayout.LayoutParams
            params.gravity = Gravity.CENTER_HORIZONTAL
            params.width = NativeUi.dp(activity, 28)
            params.height = NativeUi.dp(activity, 28)
            layoutParams = params
        }
        root.addView(spinner)
        // The empty click handler is replaced near the end, once loadChallenge exists.
        val refresh = NativeUi.button(activity, "刷新验证", false) { }
        NativeUi.margins(refresh, activity, top = 12)
        root.addView(refresh)

        val dialog = AlertDialog.Builder(activity)
            .setView(root)
            .setNegativeButton("取消", null)
            .create()

        var captchaId = ""
        // These fallbacks match the optDouble defaults used when a challenge omits these fields.
        var trackWidth = 300f
        var targetX = 120f
        var sliderX = 0f
        var isVerifying = false
        var isLoading = false
        var dragStartX = 0f
        var startSliderX = 0f

        // Maps the server's target position onto the on-screen track; skipped until the track is laid out.
        fun placeNotch() {
            val total = sliderContainer.width.takeIf { it > 0 } ?: return
            // The scale maps server track units to pixels. For example, with total 900,
            // sliderWidth 144 and knobMargin 12, the usable width is 732; with trackWidth 300 the
            // range is 252, so the scale is about 2.905.
            val scale = (total - sliderWidth - knobMargin * 2).toFloat().coerceAtLeast(1f) / max(trackWidth - 48f, 1f)
            // Continuing the example, targetX 120 gives 12 + 96 × 2.905 ≈ 290. The clamp keeps the
            // gap inside the track even if the server sends an out-of-range target.
            val left = (knobMargin + (targetX - 24f) * scale).toInt().coerceIn(knobMargin, total - notchWidth - knobMargin)
            val params = notch.layoutParams as FrameLayout.LayoutParams
            params.leftMargin = left
            notch.layoutParams = params
            notch.visibility = View.VISIBLE
        }

        fun placeSlider(x: Float) {
            val total = sliderContainer.width.takeIf { it > 0 } ?: return
            val maxX = (total - sliderWidth - knobMargin * 2).toFloat().coerceAtLeast(1f)
            // The knob is clamped to [0, usable width]. If the container has no width yet, sliderX
            // is left unchanged.
            sliderX = min(max(0f, x), maxX)
            val params = slider.layoutParams as FrameLayout.LayoutParams
            params.leftMargin = (knobMargin + sliderX).toInt()
            slider.layoutParams = params
        }

        fun setLoading(value: Boolean) {
            isLoading = value
            spinner.visibility = if (value) View.VISIBLE else View.GONE
            // Refresh and the knob are enabled only when neither loading nor verifying. verify
            // sets isVerifying before calling setLoading(true), so both stay disabled throughout
            // the check.
            refresh.isEnabled = !value && !isVerifying
            slider.isEnabled = !value && !isVerifying
        }

        fun loadChallenge(keepHint: Boolean = false) {
            setLoading(true)
            if (!keepHint) {
                hint.text = "正在加载验证…"
                hint.setTextColor(NativeUi.muted)
            }
            // An empty captchaId blocks touches and verify until the new challenge has arrived.
            captchaId = ""
            sliderX = 0f
            placeSlider(sliderX)
            activity.api.request("/v1/public/captcha/challenge", "POST", JSONObject()) { result ->
                setLoading(false)
                result.onSuccess { data ->
                    captchaId = data.optString("captchaId")
                    trackWidth = data.optDouble("trackWidth", 300.0).toFloat()
                    targetX = data.optDouble("targetX", 120.0).toFloat()
                    if (!keepHint) hint.text = "拖动滑块到缺口位置"
                    // Posting defers placement until after layout, so the container width is known
                    // even on first show.
                    sliderContainer.post {
                        placeNotch()
                        placeSlider(0f)
                    }
                }
                result.onFailure {
                    hint.text = it.message ?: "验证加载失败"
                    hint.setTextColor(Color.rgb(193, 63, 77))
                }
            }
        }

        fun verify() {
            // Guards against a second submit from repeated release events and against submitting
            // without a challenge.
            if (isVerifying || captchaId.isBlank() || isLoading) return
            isVerifying = true
            setLoading(true)
            hint.text = "正在校验…"
            hint.setTextColor(NativeUi.muted)
            // Falls back to 300dp when the track is unmeasured, so the divisor below stays
            // positive.
            val total = if (sliderContainer.width > 0) sliderContainer.width else NativeUi.dp(activity, 300)
            val usableWidth = (total - sliderWidth - knobMargin * 2).toFloat().coerceAtLeast(1f)
            val trackRange = max(trackWidth - 48f, 1f)
            // Inverse of placeNotch. In the earlier example, a knob resting exactly on the gap
            // (sliderX ≈ 278.9) gives 278.9 / 732 × 252 + 24 ≈ 120, which is targetX.
            val offsetX = sliderX / usableWidth * trackRange + 24.0
            activity.api.request("/v1/public/captcha/verify", "POST", JSONObject().apply {
                put("captchaId", captchaId)
                put("offsetX", offsetX)
            }) { result ->
                isVerifying = false
                // isVerifying is cleared first so that setLoading(false) re-enables the controls.
                setLoading(false)
                result.onSuccess { response ->
                    val ticket = response.optString("captchaTicket")
                    // A success response without a ticket counts as a rejection. The error text is
                    // kept while a new challenge loads.
                    if (ticket.isBlank()) {
                        hint.text = "验证失败，请重试"
                        hint.setTextColor(Color.rgb(193, 63, 77))
                        loadChallenge(keepHint = true)
                    } else {
                        dialog.dismiss()
                        onTicket(ticket)
                    }
                }
                result.onFailure {
                    hint.text = it.message ?: "滑动验证未通过"
                    hint.setTextColor(Color.rgb(193, 63, 77))
                    loadChallenge(keepHint = true)
                }
            }
        }

        slider.setOnTouchListener { _, event ->
            if (isLoading || isVerifying || captchaId.isBlank()) return@setOnTouchListener true
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates keep the drag delta stable while the knob moves under
                    // the finger.
                    dragStartX = event.rawX
                    startSliderX = sliderX
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val x = startSliderX + (event.rawX - dragStartX)
                    placeSlider(x)
                    true
                }
                // Any release, including a cancel, submits the current position. verify ignores it
                // if a check is already running.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    verify()
                    true
                }
                else -> false
            }
        }
        refresh.setOnClickListener { loadChallenge() }
        // The first challenge is requested only once the dialog is actually shown.
        dialog.setOnShowListener { loadChallenge() }
        dialog.show()
    }
}

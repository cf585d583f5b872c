package com.altenex.mail

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

internal fun brandLogo(context: Context) = ImageView(context).apply {
    setImageResource(R.drawable.splash_brand_mark)
    scaleType = ImageView.ScaleType.CENTER_INSIDE
}

internal fun softBlob(context: Context, color: Int, alpha: Int): FrameLayout = FrameLayout(context).apply {
    // Three stacked ovals at alpha/3, alpha/2 and full alpha, each inset 18dp more, give a soft
    // fading edge; alpha 90 yields 30, 45, 90.
    addView(View(context).apply { background = NativeUi.oval(Color.argb(alpha / 3, Color.red(color), Color.green(color), Color.blue(color))) }, FrameLayout.LayoutParams(-1, -1))
    addView(View(context).apply { background = NativeUi.oval(Color.argb(alpha / 2, Color.red(color), Color.green(color), Color.blue(color))) }, FrameLayout.LayoutParams(-1, -1).apply { setMargins(NativeUi.dp(context, 18), NativeUi.dp(context, 18), NativeUi.dp(context, 18), NativeUi.dp(context, 18)) })
    addView(View(context).apply { background = NativeUi.oval(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))) }, FrameLayout.LayoutParams(-1, -1).apply { setMargins(NativeUi.dp(context, 36), NativeUi.dp(context, 36), NativeUi.dp(context, 36), NativeUi.dp(context, 36)) })
}

/**
 * Default onBack pops navigation; callers override it when back must do something else.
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

/**
 * "sms" expects an 11-digit mainland mobile number starting 13–19, e.g. 13812345678; any other
 * channel is checked as an email with one "@" and a dot in the domain.
 */
internal fun validVerificationIdentifier(channel: String, value: String) =
    if (channel == "sms") value.matches(Regex("^1[3-9]\\d{9}$"))
    else value.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))

/**
 * Accepts 1–64 lowercase letters, digits, ".", "_" or "-", starting and ending with a letter or
 * digit; "a" and "a.b" pass, ".a" and "A" fail.
 */
internal fun validMailboxLocalPart(value: String) = value.matches(Regex("^[a-z0-9](?:[a-z0-9._-]{0,62}[a-z0-9])?$"))

/*
 * Paints the splash backdrop as a diagonal gradient that stays white for the first half and turns
 * pale blue toward the bottom right. Two blurred, translucent circles sit mostly off screen at the
 * top right and bottom left corners.
 */
package com.altenex.mail

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.widget.FrameLayout

internal class SplashBackgroundView(context: Context) : FrameLayout(context) {
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        maskFilter = BlurMaskFilter(NativeUi.dp(context, 8).toFloat(), BlurMaskFilter.Blur.NORMAL)
    }

    init {
        // FrameLayout skips onDraw by default, and this turns it back on.
        setWillNotDraw(false)
        // Software rendering is used so that BlurMaskFilter takes effect, since
        // hardware-accelerated drawing ignores it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        // The gradient is rebuilt on each draw so it always matches the current width and height.
        backgroundPaint.shader = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            intArrayOf(Color.WHITE, Color.WHITE, Color.rgb(239, 246, 255)),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        backgroundPaint.shader = null

        glowPaint.color = Color.argb(28, 38, 119, 245)
        // The centre is 20dp past the right edge with a 120dp radius, so only its left part shows
        // as a glow.
        canvas.drawCircle(width + NativeUi.dp(context, 20).toFloat(), NativeUi.dp(context, 30).toFloat(), NativeUi.dp(context, 120).toFloat(), glowPaint)
        glowPaint.color = Color.argb(31, 32, 184, 245)
        canvas.drawCircle(NativeUi.dp(context, 20).toFloat(), height + NativeUi.dp(context, 10).toFloat(), NativeUi.dp(context, 90).toFloat(), glowPaint)
    }
}

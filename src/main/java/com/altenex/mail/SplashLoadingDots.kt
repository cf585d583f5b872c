/*
 * Shows three 7dp dots and highlights one in blue, moving the highlight every 360 ms while the
 * view is attached. The ticker advances activeDot, repaints and reposts itself. Attaching starts
 * the loop and detaching cancels it.
 */
package com.altenex.mail

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

internal class SplashLoadingDots(context: Context) : LinearLayout(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val dots = ArrayList<View>(3)
    private var activeDot = 0
    private val ticker = object : Runnable {
        override fun run() {
            // With three dots the index cycles 0, 1, 2, 0.
            activeDot = (activeDot + 1) % dots.size
            updateDots()
            handler.postDelayed(this, 360L)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        repeat(3) { index ->
            val dot = View(context)
            dots.add(dot)
            addView(
                dot,
                LayoutParams(NativeUi.dp(context, 7), NativeUi.dp(context, 7)).apply {
                    if (index > 0) marginStart = NativeUi.dp(context, 5)
                }
            )
        }
        updateDots()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The first step is delayed, so dot 0 stays highlighted for 360 ms before the cycle
        // begins.
        handler.postDelayed(ticker, 360L)
    }

    override fun onDetachedFromWindow() {
        // Removing the pending ticker stops the self-reposting loop, so the handler no longer
        // holds or updates a detached view.
        handler.removeCallbacks(ticker)
        super.onDetachedFromWindow()
    }

    private fun updateDots() {
        dots.forEachIndexed { index, view ->
            view.background = NativeUi.oval(if (index == activeDot) Color.rgb(36, 99, 232) else Color.rgb(209, 214, 222))
        }
    }
}

/*
 * Builds the launch splash screen as one view tree inside a SplashBackgroundView. A centered brand
 * block holds the mark, the title and the tagline. A loading caption with a SplashLoadingDots row
 * sits near the bottom, and a footer block sits at the very bottom. Each create call builds fresh
 * views and keeps no state between calls.
 */
package com.altenex.mail

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

internal class LaunchSplashScreen : NativeScreen {
  override fun create(activity: MainActivity): View = SplashBackgroundView(activity).apply {
    // One spoken label covers the whole screen, since the brand image opts out of accessibility
    // below.
    contentDescription = "示例邮箱，正在为您加载会话"
    addView(LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      // Lifts the brand block 15 dp so it rests slightly above the true vertical center.
      translationY = -NativeUi.dp(activity, 15).toFloat()
      addView(ImageView(activity).apply {
        setImageResource(R.drawable.splash_brand_mark)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      }, LinearLayout.LayoutParams(NativeUi.dp(activity, 116), NativeUi.dp(activity, 116)))
      addView(
        NativeUi.text(activity, "示例邮箱", 28f, true, Color.rgb(15, 29, 54)).apply {
          gravity = Gravity.CENTER
          typeface = Typeface.create("sans-serif-rounded", Typeface.BOLD)
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = NativeUi.dp(activity, 25) },
      )
      addView(
        NativeUi.text(activity, "安全 · 清晰 · 专业", 13f, false, Color.rgb(99, 114, 140)).apply {
          gravity = Gravity.CENTER
          letterSpacing = 0.24f
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = NativeUi.dp(activity, 6) },
      )
    }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    addView(LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      addView(
        NativeUi.text(activity, "正在为您加载会话…", 10f, false, Color.rgb(135, 149, 171)).apply { gravity = Gravity.CENTER },
      )
      addView(
        SplashLoadingDots(activity),
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(activity, 7)).apply { topMargin = NativeUi.dp(activity, 11) },
      )
    }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { bottomMargin = NativeUi.dp(activity, 126) })
    addView(LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      addView(
        NativeUi.text(activity, "示例网络集团", 9f, true, Color.rgb(135, 149, 171)).apply { gravity = Gravity.CENTER },
      )
      addView(
        NativeUi.text(activity, "Copyright © 2026 All Rights Reserved", 8f, false, Color.rgb(170, 181, 199)).apply { gravity = Gravity.CENTER },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = NativeUi.dp(activity, 3) },
      )
      addView(
        NativeUi.text(activity, "京ICP备0000000000号-0A", 8f, false, Color.rgb(170, 181, 199)).apply { gravity = Gravity.CENTER },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = NativeUi.dp(activity, 3) },
      )
    }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
      leftMargin = NativeUi.dp(activity, 20)
      rightMargin = NativeUi.dp(activity, 20)
      bottomMargin = NativeUi.dp(activity, 32)
    })
  }
}

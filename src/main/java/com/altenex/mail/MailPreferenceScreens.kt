/*
 * Builds the common Switch used for mail preferences: a full-width row with a 12sp label, 6dp
 * vertical padding and its initial checked state.
 */
package com.altenex.mail

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch

/** 创建标准偏好开关。 */
internal fun preferenceSwitch(activity: MainActivity, title: String, checked: Boolean): Switch {
    return Switch(activity).apply {
        text = title
        textSize = 12f
        setTextColor(Color.rgb(43, 56, 80))
        gravity = Gravity.CENTER_VERTICAL
        isChecked = checked
        setPadding(0, NativeUi.dp(activity, 6), 0, NativeUi.dp(activity, 6))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}

package com.altenex.mail

import android.content.Context
import android.widget.LinearLayout

/**
 * Request code the avatar pick result is matched against in onActivityResult.
 */
private const val AVATAR_PICK_REQUEST = 8202

/**
 * Shared top of a page: header with back navigation, then a muted subtitle with 1.35x line spacing
 * and 14dp below it before the caller's content.
 */
fun page(activity: MainActivity, title: String, subtitle: String): LinearLayout {
    val context: Context = activity
    val page = NativeUi.column(context)
    page.setPadding(NativeUi.dp(context, 14), NativeUi.dp(context, 18), NativeUi.dp(context, 14), NativeUi.dp(context, 28))
    page.addView(NativeUi.pageHeader(context, title) { activity.navigateBack() })
    page.addView(NativeUi.text(context, subtitle, 11f, false, NativeUi.muted).apply {
        setLineSpacing(0f, 1.35f)
        NativeUi.margins(this, context, top = 5, bottom = 14)
    })
    return page
}

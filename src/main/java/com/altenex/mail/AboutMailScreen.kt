/*
 * Builds a static, scrollable about page: a header whose back action returns to the previous
 * screen, a centred card with the brand mark, name, tagline and version label, a card with two
 * tappable rows, and a footer. `create` assembles the views top to bottom into one column.
 * `aboutRow` builds each tappable row and appends it to the shared rows column. The screen keeps
 * no state between calls, and its result and resume hooks only forward to the `NativeScreen`
 * defaults.
 */
package com.altenex.mail

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

class AboutMailScreen : NativeScreen {
    /**
     * Each call builds a new view tree from scratch. The page column is padded 14dp on the sides,
     * 10dp at the top and 28dp at the bottom before the top inset is applied.
     */
    override fun create(activity: MainActivity): View {
        val context: Context = activity
        val page = NativeUi.column(context)
        page.setPadding(NativeUi.dp(context, 14), NativeUi.dp(context, 10), NativeUi.dp(context, 14), NativeUi.dp(context, 28))
        NativeUi.applyTopInset(page, 4)
        page.addView(NativeUi.pageHeader(context, "关于示例邮箱") { activity.navigateBack() })
        // The logo card is a centred column with 20dp of vertical padding. The mark sits in a
        // fixed 76dp square, and CENTER_INSIDE scales it down to fit without cropping.
        val logoCard = NativeUi.column(context)
        logoCard.gravity = Gravity.CENTER
        logoCard.setPadding(0, NativeUi.dp(context, 20), 0, NativeUi.dp(context, 20))
        val logo = ImageView(context)
        logo.setImageResource(R.drawable.splash_brand_mark)
        logo.scaleType = ImageView.ScaleType.CENTER_INSIDE
        logoCard.addView(logo, LinearLayout.LayoutParams(NativeUi.dp(context, 76), NativeUi.dp(context, 76)))
        val name = NativeUi.text(context, "示例邮箱", 20f, true)
        name.gravity = Gravity.CENTER
        NativeUi.margins(name, context, top = 10)
        logoCard.addView(name)
        val tag = NativeUi.text(context, "安全 · 清晰 · 专业", 11f, false, NativeUi.muted)
        tag.gravity = Gravity.CENTER
        NativeUi.margins(tag, context, top = 4)
        logoCard.addView(tag)
        // The version label is a fixed string in this layout, and nothing here reads it from the
        // installed package.
        val version = NativeUi.text(context, "Android 2.3.12（242）", 10f, false, NativeUi.muted)
        version.gravity = Gravity.CENTER
        NativeUi.margins(version, context, top = 8)
        logoCard.addView(version)
        val logoCardView = NativeUi.card(context, logoCard)
        NativeUi.margins(logoCardView, context, top = 13)
        page.addView(logoCardView)
        // Both rows go into one column so they share a single card, and the order of the
        // `aboutRow` calls is their display order.
        val rows = NativeUi.column(context)
        aboutRow(activity, rows, "检查更新", "检查并安装最新版本") { activity.checkForUpdates() }
        aboutRow(activity, rows, "官方网站", "product.example") {
            // `startActivity` throws when no installed app can handle the view intent.
            // `runCatching` turns that into a toast instead of a crash.
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://product.example/"))) }.onFailure { activity.toast("无法打开官方网站") }
        }
        val rowsCard = NativeUi.card(context, rows)
        NativeUi.margins(rowsCard, context, top = 10)
        page.addView(rowsCard)
        val footer = NativeUi.text(context, "示例科技有限公司\nCopyright © 2026 · 京ICP备00000000号-1", 10f, false, NativeUi.muted)
        footer.gravity = Gravity.CENTER
        NativeUi.margins(footer, context, top = 26)
        page.addView(footer)
        // Wrapping the page in a scroll view keeps the footer reachable on short screens.
        return NativeUi.scroll(context, page)
    }

    /**
     * The icon is chosen by title text: a title containing 更新 gets the refresh icon and any other
     * title gets the globe, so 检查更新 shows refresh and 官方网站 shows the globe. The row is a 30dp icon
     * with an 8dp end margin, a zero-width body weighted 1f that takes the remaining width, and a
     * 22×30dp chevron, and the whole row is clickable.
     */
    private fun aboutRow(activity: MainActivity, parent: LinearLayout, title: String, note: String, action: () -> Unit) {
        val context: Context = activity
        val row = NativeUi.row(context)
        row.setPadding(NativeUi.dp(context, 2), NativeUi.dp(context, 12), NativeUi.dp(context, 2), NativeUi.dp(context, 12))
        row.setOnClickListener { action() }
        val icon = NativeUi.icon(context, if (title.contains("更新")) R.drawable.ic_lucide_refresh_cw else R.drawable.ic_lucide_globe_2, NativeUi.blue, 18)
        val iconParams = LinearLayout.LayoutParams(NativeUi.dp(context, 30), NativeUi.dp(context, 30))
        iconParams.marginEnd = NativeUi.dp(context, 8)
        row.addView(icon, iconParams)
        val body = NativeUi.column(context)
        body.addView(NativeUi.text(context, title, 12f, true))
        val sub = NativeUi.text(context, note, 9f, false, NativeUi.muted)
        NativeUi.margins(sub, context, top = 3)
        body.addView(sub)
        row.addView(body, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(NativeUi.icon(context, R.drawable.ic_lucide_chevron_right, NativeUi.muted, 17), LinearLayout.LayoutParams(NativeUi.dp(context, 22), NativeUi.dp(context, 30)))
        parent.addView(row)
    }

    /**
     * These overrides only forward to the interface defaults, so this screen adds no handling of
     * its own for activity results, permission results or resume.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = super.onActivityResult(requestCode, resultCode, data)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean = super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    override fun onResume() = super.onResume()
}

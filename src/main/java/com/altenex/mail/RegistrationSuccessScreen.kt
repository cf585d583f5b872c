/*
 * Builds the view shown after a mailbox is registered: a dimmed header near the top of a grey
 * frame, with a white sheet laid over it that starts 126 units down and fills the rest. The sheet
 * holds, top to bottom, a handle bar, a back arrow, a check-badged mark, a title, a card showing
 * the mailbox passed to the constructor, and two buttons. Each of these three tappable controls
 * hands control back to the activity. Only the two buttons call onSessionAuthenticated before
 * switching screens.
 */
package com.altenex.mail

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.altenex.mail.NativeUi.button
import com.altenex.mail.NativeUi.column
import com.altenex.mail.NativeUi.dp
import com.altenex.mail.NativeUi.icon
import com.altenex.mail.NativeUi.margins
import com.altenex.mail.NativeUi.oval
import com.altenex.mail.NativeUi.rounded
import com.altenex.mail.NativeUi.text

class RegistrationSuccessScreen(private val mailbox: String) : NativeScreen {
    override fun create(activity: MainActivity): View {
        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.rgb(226, 229, 235))
        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The header is partly transparent, so it reads as background behind the sheet.
            alpha = 0.72f
            addView(brandLogo(activity), LinearLayout.LayoutParams(dp(activity, 54), dp(activity, 54)))
            addView(text(activity, "云帆邮箱", 17f, true).apply { gravity = Gravity.CENTER }.also { margins(it, activity, top = 8) })
        }
        root.addView(header, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP).apply { topMargin = dp(activity, 42) })

        val sheet = column(activity).apply {
            setPadding(dp(activity, 24), dp(activity, 10), dp(activity, 24), dp(activity, 28))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                val r = dp(activity, 28).toFloat()
                // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the two top corners are rounded and the bottom edge stays
                // square against the screen.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            }
            // This 38-by-4 view is the handle bar; the 2 passed to rounded is half its 4 height,
            // which gives it a pill shape.
            addView(View(activity).apply {
                background = rounded(Color.rgb(209, 214, 223), 0, dp(activity, 2))
            }, LinearLayout.LayoutParams(dp(activity, 38), dp(activity, 4)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(icon(activity, R.drawable.ic_lucide_arrow_left, Color.rgb(24, 25, 28), 21, "返回账号").apply {
                setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10))
                contentDescription = "返回账号"
                // Returns to the account screen without marking the session authenticated, unlike
                // both buttons below.
                setOnClickListener { activity.showRoot(AccountScreen()) }
            }, LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)).apply { topMargin = dp(activity, 5) })
            // Inside the 86-square frame, the 78 image is centred with 4 to spare on each side,
            // and the 27 badge is pinned to the bottom-end corner so it overlaps the image.
            val mark = FrameLayout(activity).apply {
                addView(ImageView(activity).apply {
                    setImageResource(R.drawable.splash_brand_mark)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }, FrameLayout.LayoutParams(dp(activity, 78), dp(activity, 78), Gravity.CENTER))
                addView(icon(activity, R.drawable.ic_lucide_check, Color.WHITE, 15).apply {
                    // Padding of 6 on each side of the 27 box leaves 15, which matches the icon
                    // size passed above.
                    setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
                    background = oval(Color.rgb(16, 185, 129))
                }, FrameLayout.LayoutParams(dp(activity, 27), dp(activity, 27), Gravity.END or Gravity.BOTTOM))
            }
            addView(mark, LinearLayout.LayoutParams(dp(activity, 86), dp(activity, 86)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(activity, 8)
            })
            addView(text(activity, "注册成功", 24f, true, Color.rgb(24, 25, 28)).apply { gravity = Gravity.CENTER }.also { margins(it, activity, top = 14) })
            addView(text(activity, "你的个人邮箱已经创建完成", 13f, false, Color.rgb(107, 114, 128)).apply { gravity = Gravity.CENTER }.also { margins(it, activity, top = 6) })
            addView(column(activity).apply {
                setPadding(dp(activity, 14), dp(activity, 13), dp(activity, 14), dp(activity, 13))
                background = rounded(Color.rgb(242, 246, 255), Color.rgb(218, 228, 248), dp(activity, 13), dp(activity, 1))
                addView(text(activity, "邮箱账号", 9f, false, NativeUi.muted))
                addView(text(activity, mailbox, 15f, true, NativeUi.blue).apply {
                    maxLines = 1
                    // A long mailbox name is cut to one line ending in an ellipsis instead of
                    // wrapping and pushing the buttons down.
                    ellipsize = TextUtils.TruncateAt.END
                }.also { margins(it, activity, top = 4) })
                addView(text(activity, "可使用此邮箱和独立密码直接登录", 9f, false, NativeUi.muted).also { margins(it, activity, top = 4) })
            }.also { margins(it, activity, top = 20) })
            addView(button(activity, "进入邮箱") {
                // The screen is chosen after this call, so selectedAccount is read as the session
                // stands once it returns; with no selected account the user lands on the account
                // screen instead of mail.
                activity.onSessionAuthenticated()
                activity.showRoot(if (activity.session.selectedAccount != null) MailScreen() else AccountScreen())
            }.also { margins(it, activity, top = 18, height = dp(activity, 52)) })
            addView(button(activity, "完善账号安全", false) {
                activity.onSessionAuthenticated()
                activity.showRoot(AccountScreen())
                // The order matters: the account screen becomes the root first, and the security
                // screen is then navigated to from it.
                activity.navigate(ProfileSecurityScreen())
            }.also { margins(it, activity, top = 9, height = dp(activity, 48)) })
        }
        // The sheet is added after the header, so FrameLayout draws it on top; MATCH_PARENT height
        // with a 126 top margin makes it start below the header and run to the bottom.
        root.addView(sheet, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM).apply { topMargin = dp(activity, 126) })
        return root
    }
}

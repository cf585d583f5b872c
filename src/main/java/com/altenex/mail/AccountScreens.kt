/*
 * Builds the account area from the activity's session: the account tab with the signed-in user, an
 * avatar, the mailbox list, a notification switch, a grid of navigation tiles and sign-out, plus a
 * security screen that reuses the same grid. `create` must run before `pickAvatar` or
 * `onActivityResult`, because it stores the activity those two use. Tapping the avatar launches
 * the system content picker under a private request code. The activity then routes the result back
 * to `onActivityResult`, which saves the image through `AvatarStore` and rebuilds the page.
 * `tileGrid` turns a list of `Tile` entries into rows of four cells inside one card.
 */
package com.altenex.mail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch

/**
 * Lets `onActivityResult` recognise the avatar pick among results routed to this screen.
 */
private const val AVATAR_PICK_REQUEST = 8202

/**
 * Builds a padded column with a back-navigating header and a muted subtitle; callers add their own
 * content below the returned column. The subtitle uses a 1.35 line-spacing multiplier and margins
 * of 5dp above and 14dp below.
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

/**
 * The 账号 tab, and the root of a session that has no mailbox: who is signed in, the avatar, the
 * mailboxes, mail notifications, the settings entries and sign-out.
 */
class AccountScreen : NativeScreen {
    /**
     * Set at the start of `create` and read by `pickAvatar` and `onActivityResult`. Using it
     * before `create` has run throws `UninitializedPropertyAccessException`.
     */
    private lateinit var activity: MainActivity

    override fun create(activity: MainActivity): View {
        this.activity = activity
        val context: Context = activity
        val content = NativeUi.column(context).apply {
            setPadding(NativeUi.dp(context, 14), NativeUi.dp(context, 9), NativeUi.dp(context, 14), NativeUi.dp(context, 24))
        }
        NativeUi.applyTopInset(content, 5)
        content.addView(NativeUi.homeHeader(context, "账号"))

        val user = activity.session.user
        // The name is `displayName` if it is non-blank, otherwise `login`. A null user gives an
        // empty string through `orEmpty`.
        val name = user?.optString("displayName").orEmpty().ifBlank { user?.optString("login").orEmpty() }
        val avatar = ImageView(context).apply {
            // A saved avatar replaces the default person icon; tapping either picks a new image.
            val bitmap = AvatarStore.load(context)
            if (bitmap != null) {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                setImageResource(R.drawable.ic_lucide_user_round)
                setColorFilter(NativeUi.blue)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
            background = NativeUi.oval(NativeUi.softBlue)
            clipToOutline = true
            contentDescription = "更换头像"
            isClickable = true
            isFocusable = true
            setOnClickListener { pickAvatar() }
        }
        content.addView(NativeUi.card(context, NativeUi.row(context).apply {
            addView(avatar, LinearLayout.LayoutParams(NativeUi.dp(context, 58), NativeUi.dp(context, 58)))
            addView(NativeUi.column(context).apply {
                addView(NativeUi.text(context, name, 17f, true))
                // The detail line lists login and email, drops blanks and any value equal to the
                // shown name, and removes duplicates. For example, when the name came from
                // `login`, only the email remains. When nothing remains, no detail line is added.
                val detail = listOf(user?.optString("login").orEmpty(), user?.optString("email").orEmpty())
                    .filter { it.isNotBlank() && it != name }.distinct().joinToString(" · ")
                if (detail.isNotBlank()) addView(NativeUi.text(context, detail, 11f, false, NativeUi.muted).also {
                    NativeUi.margins(it, context, top = 4)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = NativeUi.dp(context, 12) })
        }).also { NativeUi.margins(it, context, top = 13) })

        val accounts = activity.session.accountObjects()
        val selectedId = activity.session.selectedAccount?.optString("mailboxId")
        content.addView(NativeUi.card(context, NativeUi.column(context).apply {
            addView(NativeUi.text(context, "我的邮箱", 14f, true))
            // With no mailboxes, a placeholder line replaces the list. Otherwise each row shows
            // the email, an optional non-blank label, and a 当前 marker when its `mailboxId` equals
            // the selected account's.
            if (accounts.isEmpty()) {
                addView(NativeUi.text(context, "当前账号还没有邮箱", 11f, false, NativeUi.muted).also { NativeUi.margins(it, context, top = 8) })
            }
            accounts.forEach { account ->
                val current = account.optString("mailboxId") == selectedId
                addView(NativeUi.row(context).apply {
                    setPadding(0, NativeUi.dp(context, 8), 0, 0)
                    addView(NativeUi.icon(context, R.drawable.ic_lucide_mail, NativeUi.muted, 16), LinearLayout.LayoutParams(NativeUi.dp(context, 22), NativeUi.dp(context, 22)))
                    addView(NativeUi.column(context).apply {
                        addView(NativeUi.text(context, account.optString("email"), 12f, true))
                        account.optString("label").takeIf(String::isNotBlank)?.let {
                            addView(NativeUi.text(context, it, 9f, false, NativeUi.muted))
                        }
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = NativeUi.dp(context, 6) })
                    if (current) addView(NativeUi.text(context, "当前", 9f, true, NativeUi.blue))
                })
            }
        }).also { NativeUi.margins(it, context, top = 10) })

        val notifications = Switch(context).apply {
            text = "新邮件通知"
            textSize = 13f
            setTextColor(NativeUi.dark)
            // Shown on only while the setting is on and the system lets the app post notifications.
            isChecked = activity.mailNotificationsEnabled() && activity.notificationPermissionGranted()
            // The listener is attached after `isChecked` is set, so the initial state assignment
            // does not call `setMailNotificationsEnabled`. Only user toggles reach it.
            setOnCheckedChangeListener { _, checked -> activity.setMailNotificationsEnabled(checked) }
        }
        content.addView(NativeUi.card(context, NativeUi.column(context).apply {
            addView(notifications)
            addView(NativeUi.text(context, "开启后有新邮件时发送系统通知。", 9f, false, NativeUi.muted).also { NativeUi.margins(it, context, top = 4) })
        }).also { NativeUi.margins(it, context, top = 10) })

        // The eleven tiles form rows of 4, 4 and 3, so the last row gets one empty filler cell.
        // Each tap creates a new screen instance before navigating to it.
        content.addView(tileGrid(activity, listOf(
            Tile(R.drawable.ic_lucide_mail, "已绑定邮箱") { activity.navigate(BoundMailboxesScreen()) },
            Tile(R.drawable.ic_lucide_inbox, "代收邮箱") { activity.navigate(ExternalMailboxesScreen()) },
            Tile(R.drawable.ic_lucide_grid_2x2, "资源中心") { activity.navigate(ResourceCenterScreen()) },
            Tile(R.drawable.ic_lucide_circle_dollar_sign, "套餐与订单") { activity.navigate(SubscriptionScreen()) },
            Tile(R.drawable.ic_lucide_shield_alert, "反垃圾") { activity.navigate(AntispamScreen()) },
            Tile(R.drawable.ic_lucide_send, "投递追踪") { activity.navigate(DeliveryScreen()) },
            Tile(R.drawable.ic_lucide_mail_open, "读信设置") { activity.navigate(ReadPreferencesScreen()) },
            Tile(R.drawable.ic_lucide_pen_line, "发信设置") { activity.navigate(SendPreferencesScreen()) },
            Tile(R.drawable.ic_lucide_qr_code, "扫码登录") { activity.navigate(QRApprovalScreen()) },
            Tile(R.drawable.ic_lucide_shield_check, "账号安全") { activity.navigate(ProfileSecurityScreen()) },
            Tile(R.drawable.ic_lucide_settings, "关于") { activity.navigate(AboutMailScreen()) },
        )).also { NativeUi.margins(it, context, top = 10) })

        // The sign-out button gets a reddish text colour (185, 62, 75) and 14dp above it, and
        // tapping it clears the session and shows the login screen.
        content.addView(NativeUi.button(context, "退出登录", false) { activity.clearSessionAndShowLogin() }.apply {
            setTextColor(Color.rgb(185, 62, 75))
            NativeUi.margins(this, context, top = 14)
        })
        return NativeUi.appScaffold(activity, NativeUi.scroll(context, content), NativeUi.AppTab.ACCOUNT)
    }

    private fun pickAvatar() {
        // Asks for any image type that can be opened as a stream. If no app can handle the intent,
        // the failure becomes a toast.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        runCatching { activity.startActivityForResult(intent, AVATAR_PICK_REQUEST) }
            .onFailure { activity.toast("无法打开相册") }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for other request codes so they can be handled elsewhere. The avatar code
        // is reported as handled even when the pick was cancelled or saving failed.
        if (requestCode != AVATAR_PICK_REQUEST) return false
        val uri = data?.data
        // A cancelled pick changes nothing; a picked image is saved and the page rebuilt to show it.
        if (resultCode == Activity.RESULT_OK && uri != null) {
            // `save` returns a `Result`. On success, `refreshCurrent` rebuilds the page so
            // `create` loads the new bitmap through `AvatarStore.load`. On failure, the error
            // message is toasted, with a fixed fallback text when the message is null.
            AvatarStore.save(activity, uri)
                .onSuccess { activity.refreshCurrent() }
                .onFailure { activity.toast(it.message ?: "头像保存失败") }
        }
        return true
    }
}

/**
 * The account's security entries: second factor and deletion, social accounts, the mailboxes
 * (where a mailbox's own password is set) and QR sign-in approval.
 */
class ProfileSecurityScreen : NativeScreen {
    override fun create(activity: MainActivity): View {
        // The four tiles fill exactly one grid row, so no filler cell is added. The 邮箱独立密码 tile
        // opens the same `BoundMailboxesScreen` as the 已绑定邮箱 tile on the account tab.
        val page = activity.standardPage("账号安全", "管理二次验证、第三方登录、邮箱独立密码和扫码登录。")
        page.addView(tileGrid(activity, listOf(
            Tile(R.drawable.ic_lucide_key_round, "二次验证与注销") { activity.navigate(MfaDeletionScreen()) },
            Tile(R.drawable.ic_lucide_users_round, "第三方账号") { activity.navigate(SocialAccountsScreen()) },
            Tile(R.drawable.ic_lucide_lock_keyhole, "邮箱独立密码") { activity.navigate(BoundMailboxesScreen()) },
            Tile(R.drawable.ic_lucide_qr_code, "扫码登录") { activity.navigate(QRApprovalScreen()) },
        )))
        return NativeUi.scroll(activity, page)
    }
}

/**
 * Lays the tiles out four to a row inside one card; a short last row keeps its empty cells so the
 * tiles stay aligned.
 */
private fun tileGrid(activity: MainActivity, tiles: List<Tile>): View {
    val context: Context = activity
    val grid = NativeUi.column(context)
    // For example, eleven tiles split into chunks of sizes 4, 4 and 3.
    tiles.chunked(4).forEach { chunk ->
        grid.addView(NativeUi.row(context).apply {
            chunk.forEach { tile ->
                addView(NativeUi.column(context).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, NativeUi.dp(context, 10), 0, NativeUi.dp(context, 10))
                    // Each cell is a centred, clickable column with 10dp of vertical padding and a
                    // selectable background built from a transparent rounded base with a 12dp
                    // radius.
                    background = NativeUi.selectableBackground(context, NativeUi.rounded(Color.TRANSPARENT, 0, NativeUi.dp(context, 12)), Color.rgb(238, 243, 252), NativeUi.dp(context, 12))
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { tile.action() }
                    // The icon sits in a 40dp square with 9dp padding on every side, leaving 40 −
                    // 2 × 9 = 22dp for the glyph, on a soft blue rounded background.
                    addView(NativeUi.icon(context, tile.icon, NativeUi.blue, 20).apply {
                        setPadding(NativeUi.dp(context, 9), NativeUi.dp(context, 9), NativeUi.dp(context, 9), NativeUi.dp(context, 9))
                        background = NativeUi.rounded(NativeUi.softBlue, 0, NativeUi.dp(context, 12))
                    }, LinearLayout.LayoutParams(NativeUi.dp(context, 40), NativeUi.dp(context, 40)))
                    addView(NativeUi.text(context, tile.label, 10f, false).apply {
                        gravity = Gravity.CENTER
                        // Labels are held to one line, and each cell has width 0 and weight 1f, so
                        // every cell gets a quarter of the row whatever its label length.
                        maxLines = 1
                        NativeUi.margins(this, context, top = 6)
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            // Zero-size fillers with weight 1f pad a short row to four cells: 4 − 3 = 1 filler for
            // the last row of eleven tiles, and none for full rows.
            repeat(4 - chunk.size) { addView(View(context), LinearLayout.LayoutParams(0, 0, 1f)) }
        })
    }
    return NativeUi.card(context, grid, 8)
}

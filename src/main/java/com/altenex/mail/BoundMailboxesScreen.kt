/*
 * Lists the session's mailboxes as a scrollable page that render rebuilds from activity.session on
 * create, on resume and after each switch. The first card shows the count and a hint chosen from
 * the session's access flags. The second card has one row per account, which shows its label,
 * permission summary and identity count. Tapping a row that is not current selects that mailbox
 * when switching is allowed. Accounts from the "mailcow" provider with manage permission also get
 * a button that opens MailboxPasswordScreen.
 */
package com.altenex.mail

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

class BoundMailboxesScreen : NativeScreen {
  private lateinit var activity: MainActivity
  private lateinit var root: LinearLayout

  override fun create(activity: MainActivity): View {
    this.activity = activity
    root = NativeUi.column(activity).apply {
      setPadding(NativeUi.dp(activity, 14), NativeUi.dp(activity, 18), NativeUi.dp(activity, 14), NativeUi.dp(activity, 28))
    }
    render()
    return NativeUi.scroll(activity, root)
  }

  override fun onResume() {
    // onResume may arrive before create has set activity and root, so rendering waits until then.
    if (::activity.isInitialized) render()
  }

  private fun render() {
    // Clearing first makes each render replace the page instead of appending a second copy.
    root.removeAllViews()
    root.addView(NativeUi.pageHeader(activity, "已绑定邮箱") { activity.navigateBack() })
    val accounts = activity.session.accountObjects()

    root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
      addView(NativeUi.text(activity, "共 ${accounts.size} 个邮箱", 15f, true))
      // Full access with switching, full access without switching, and independent-password login
      // each get their own hint.
      val hint = if (activity.session.fullAccess) {
        if (activity.session.canSwitchMailboxes) "点选可切换当前邮箱；自建邮箱可设置独立密码。" else "当前登录可访问下列邮箱。"
      } else {
        "独立密码登录仅可访问当前邮箱。"
      }
      addView(NativeUi.text(activity, hint, 10f, false, NativeUi.muted).also {
        NativeUi.margins(it, activity, top = 4)
      })
    }).also { NativeUi.margins(it, activity, top = 12) })

    root.addView(NativeUi.card(activity, NativeUi.column(activity).apply {
      if (accounts.isEmpty()) {
        addView(NativeUi.text(activity, "暂无已绑定邮箱", 12f, false, NativeUi.muted).apply {
          gravity = Gravity.CENTER
          setPadding(0, NativeUi.dp(activity, 28), 0, NativeUi.dp(activity, 28))
        })
      } else {
        accounts.forEach { account ->
          val id = account.optString("mailboxId")
          val isCurrent = id == activity.session.selectedMailboxId
          val identities = account.optJSONArray("identities")
          val identityCount = identities?.length() ?: 0
          val row = NativeUi.row(activity).apply {
            setPadding(0, NativeUi.dp(activity, 11), 0, NativeUi.dp(activity, 11))
            if (isCurrent) setBackgroundColor(Color.rgb(247, 250, 255))
          }
          val info = NativeUi.column(activity).apply {
            addView(NativeUi.text(activity, account.optString("email"), 13f, true))
            addView(NativeUi.text(
              activity,
              "${account.optString("label")} · ${permissionLabel(account)} · $identityCount 个发件身份",
              9f,
              false,
              NativeUi.muted
            ).also { NativeUi.margins(it, activity, top = 3) })
          }
          row.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
          // Because hasPermission treats a missing or empty permissions list as granting
          // everything, such mailcow accounts also get this button.
          if (account.optString("provider") == "mailcow" && hasPermission(account, "manage")) {
            row.addView(NativeUi.button(activity, "独立密码", false) {
              activity.navigate(MailboxPasswordScreen(account))
            }, LinearLayout.LayoutParams(NativeUi.dp(activity, 86), NativeUi.dp(activity, 38)))
          }
          if (isCurrent) {
            row.addView(NativeUi.text(activity, "当前", 9f, true, NativeUi.blue).apply {
              setPadding(NativeUi.dp(activity, 6), NativeUi.dp(activity, 4), NativeUi.dp(activity, 6), NativeUi.dp(activity, 4))
            })
          } else if (activity.session.canSwitchMailboxes) {
            row.addView(NativeUi.icon(activity, R.drawable.ic_lucide_chevron_right, NativeUi.muted, 17), LinearLayout.LayoutParams(NativeUi.dp(activity, 22), NativeUi.dp(activity, 28)))
          }
          // Every row gets a listener, but it does nothing for the current row or when switching
          // is off; after select, render moves the highlight and the "当前" tag to the new row.
          row.setOnClickListener {
            if (!activity.session.canSwitchMailboxes || isCurrent) return@setOnClickListener
            activity.session.select(id)
            activity.toast("已切换到 ${account.optString("email")}")
            render()
          }
          addView(row)
        }
      }
    }).also { NativeUi.margins(it, activity, top = 10) })
  }

  /**
   * A missing or empty permissions array counts as all permissions; otherwise the name must match
   * an entry exactly. For example, ["send"] gives false for "manage" and true for "send".
   */
  private fun hasPermission(account: JSONObject, permission: String): Boolean {
    val permissions = account.optJSONArray("permissions") ?: return true
    if (permissions.length() == 0) return true
    return (0 until permissions.length()).any { permissions.optString(it) == permission }
  }

  /**
   * "manage" is checked first, so an account granting both shows full management. One granting
   * neither shows read-only.
   */
  private fun permissionLabel(account: JSONObject): String = when {
    hasPermission(account, "manage") -> "完全管理"
    hasPermission(account, "send") -> "可收发"
    else -> "只读"
  }
}

/*
 * Builds a read-only, scrollable legal page: the privacy policy when the flag is true, otherwise
 * the user agreement. The text comes from two fixed lists of heading and body pairs. LegalScreen
 * passes its flag to createDocumentView and makes the "done" action navigate back. Because
 * createDocumentView sits in the companion and takes its own onBack, any caller can build the same
 * page with a different close action. The page is one column: a header row, a muted publication
 * note, then a heading and a body for each section, all inside a scroll view.
 */
package com.altenex.mail

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

class LegalScreen(private val privacy: Boolean) : NativeScreen {
    override fun create(activity: MainActivity): View = createDocumentView(activity, privacy) { activity.navigateBack() }

    companion object {
        /**
         * Each pair is a section heading and its body, and the list order is the order shown on
         * screen.
         */
        private val agreementText = listOf(
            "一、协议范围与账号" to "本协议适用于示例信箱网站、原生客户端及小程序服务。您应使用真实、有效且由您控制的验证方式注册，并妥善保管密码、验证码与已登录设备。每位个人用户原则上仅可注册一个平台个人邮箱。",
            "二、服务与套餐" to "服务包括邮件收发、存储、联系人、多邮箱、反垃圾、安全提醒与客户服务。个人基础版初始容量 10 MB、每日发信 10 封，注册后每日各增加 1，最高 1024 MB 和每日 100 封；具体以服务端记录为准。",
            "三、使用规范" to "不得利用服务从事诈骗、黄赌毒、洗钱、钓鱼、恶意程序传播、侵权或未经同意的批量营销。系统可根据风险采取拦截、隔离、限流、暂停或封禁，并提供申诉渠道。",
            "四、数据与终止" to "请自行备份重要邮件。容量到达上限、账号注销、欠费到期或严重违规可能影响服务。注销完成后，除法律要求保留的信息外，相关数据将删除或匿名化。",
            "五、争议与联系" to "本协议适用中华人民共和国大陆地区法律。争议应先协商；如对账号处置或服务有疑问，请联系 help@postbox.example。"
        )

        /**
         * These are the same shape as agreementText, and privacy = true selects them.
         */
        private val privacyText = listOf(
            "一、我们处理的信息" to "为提供账号、邮件与安全服务，我们处理账号资料、邮件及附件、联系人、设备与安全日志。第三方登录仅在您主动授权时取得一次性授权码；代收邮箱授权凭证在服务端加密保存。",
            "二、目的与权限" to "信息仅用于身份验证、邮件收发与存储、客户服务、计费、安全防护及履行法定义务。相机、文件和通知权限只在您主动使用相应功能时请求，拒绝非必要权限不影响基础收发信。",
            "三、存储与共享" to "登录会话使用 Android Keystore 加密后保存在本机。我们不会出售个人信息；仅在提供服务所必需、取得授权或法律要求时向受约束的服务商或有权机关提供最少必要信息。",
            "四、您的权利" to "您可以查阅、更正、删除信息、撤回可选授权、管理设备会话和申请注销账号。为保护通信安全，我们会先核验申请人身份。",
            "五、安全与联系" to "我们采用传输加密、凭证加密、访问控制和安全审计等措施。发现安全问题或需要行使个人信息权利，请联系 help@postbox.example。"
        )

        /**
         * privacy selects both the title and the section list, so the header and body always
         * belong to the same document. onBack runs only when the "done" label is tapped.
         */
        fun createDocumentView(activity: MainActivity, privacy: Boolean, onBack: () -> Unit): View {
            val title = if (privacy) "示例信箱隐私政策" else "示例信箱用户协议"
            val root = NativeUi.column(activity).apply {
                setPadding(NativeUi.dp(activity, 18), NativeUi.dp(activity, 24), NativeUi.dp(activity, 18), NativeUi.dp(activity, 30))
            }
            root.addView(NativeUi.row(activity).apply {
                // This empty 48dp spacer matches the 48dp "done" label on the right, so the
                // weighted title between them is centred on the full row width.
                addView(View(activity), LinearLayout.LayoutParams(NativeUi.dp(activity, 48), NativeUi.dp(activity, 40)))
                // With a width of 0 and a weight of 1f, the title takes all the space the two 48dp
                // ends leave, and maxLines = 1 keeps the header at its 40dp height.
                addView(NativeUi.text(activity, title, 17f, true, NativeUi.dark).apply {
                    gravity = Gravity.CENTER; maxLines = 1
                }, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 40), 1f))
                addView(NativeUi.text(activity, "完成", 14f, true, Color.rgb(37, 99, 235)).apply {
                    gravity = Gravity.CENTER
                    isClickable = true; isFocusable = true
                    setOnClickListener { onBack() }
                }, LinearLayout.LayoutParams(NativeUi.dp(activity, 48), NativeUi.dp(activity, 40)))
            })
            root.addView(NativeUi.text(activity, "更新及生效日期：2026年7月28日\n运营者：示例运营方\n联系方式：help@postbox.example", 12f, false, NativeUi.muted).apply {
                setLineSpacing(0f, 1.35f)
                NativeUi.margins(this, activity, top = 6, bottom = 16)
            })
            NativeUi.applyTopInset(root, 12)

            // Each pair adds two views: a bold 15sp heading with 18dp above it, and a 12sp body
            // with line spacing of 1.45. Both lists have five entries, so this loop adds ten views
            // either way.
            for ((heading, body) in if (privacy) privacyText else agreementText) {
                root.addView(NativeUi.text(activity, heading, 15f, true).apply {
                    NativeUi.margins(this, activity, top = 18, bottom = 6)
                })
                root.addView(NativeUi.text(activity, body, 12f, false, Color.rgb(88, 101, 121)).apply {
                    setLineSpacing(0f, 1.45f)
                })
            }
            // The header is inside the scrolled column, so it scrolls away with the text rather
            // than staying fixed.
            return NativeUi.scroll(activity, root)
        }
    }
}

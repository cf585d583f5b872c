/*
 * Builds and shows a bottom-anchored consent sheet with two tappable agreement cards, a
 * confirmation checkbox row, and Cancel/Continue buttons, then runs the caller's callback only
 * after the box is checked. The checkbox drives the Continue button's enabled state and look
 * through refreshProceedButton, both on every change and once at build time. Tapping a card stacks
 * a full-screen legal document dialog on top of the sheet. While that dialog is open, the sheet
 * stops closing on outside taps, and the setting is restored when the document closes.
 */
package com.altenex.mail

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object AgreementConsentDialog {
    /**
     * Cancel, an outside tap or back dismisses without calling onContinue; only Continue with the
     * box checked runs it, after dismissing the sheet.
     */
    fun show(activity: MainActivity, continueTitle: String, onContinue: () -> Unit) {
        val dialog = Dialog(activity)
        // The column is later wrapped in a ScrollView, so the long text and cards can scroll when
        // the sheet is taller than the screen.
        val content = NativeUi.column(activity).apply {
            background = NativeUi.rounded(Color.WHITE, 0, NativeUi.dp(activity, 24))
            setPadding(
                NativeUi.dp(activity, 22),
                NativeUi.dp(activity, 22),
                NativeUi.dp(activity, 22),
                NativeUi.dp(activity, 16)
            )
        }
        content.addView(
            NativeUi.text(
                activity,
                "请阅读并同意相关协议",
                20f,
                true,
                Color.rgb(16, 27, 48)
            )
        )
        content.addView(
            NativeUi.text(
                activity,
                "在继续使用晴空邮箱前，请您仔细阅读并充分理解以下协议，特别是涉及账号使用、个人信息处理、内容安全及责任限制的条款。",
                13f,
                false,
                Color.rgb(102, 115, 138)
            ).apply {
                setLineSpacing(0f, 1.25f)
                NativeUi.margins(this, activity, top = 9, bottom = 16)
            }
        )
        // The privacy flag picks the card's icon and which document LegalScreen opens: false gives
        // the user agreement and true the privacy policy.
        content.addView(agreementCard(activity, dialog, "《晴空邮箱用户协议》", "明确账号注册、服务规则、使用规范及双方权利义务", false).apply {
            NativeUi.margins(this, activity, bottom = 10)
        })
        content.addView(agreementCard(activity, dialog, "《晴空邮箱隐私政策》", "说明个人信息的收集、使用、存储、共享与安全保护", true))

        val checkBox = CheckBox(activity).apply {
            // Clearing the tint keeps the custom drawable's own colours, and zero padding and
            // minimum sizes let it fit the 22dp box it is given below.
            buttonTintList = null
            setButtonDrawable(activity.getDrawable(R.drawable.agreement_checkbox))
            background = null
            setPadding(0, 0, 0, 0)
            minWidth = 0
            minHeight = 0
        }
        content.addView(
            NativeUi.row(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(NativeUi.dp(activity, 13), NativeUi.dp(activity, 13), NativeUi.dp(activity, 13), NativeUi.dp(activity, 13))
                background = NativeUi.rounded(Color.rgb(244, 246, 250), 0, NativeUi.dp(activity, 12))
                isClickable = true
                // Toggling from the row makes the label tappable too, and it fires the
                // checked-change listener just like tapping the box itself.
                setOnClickListener { checkBox.isChecked = !checkBox.isChecked }
                addView(checkBox, LinearLayout.LayoutParams(NativeUi.dp(activity, 22), NativeUi.dp(activity, 22)))
                addView(
                    NativeUi.text(
                        activity,
                        "我已完整阅读、充分理解并同意上述全部协议",
                        13f,
                        true,
                        Color.rgb(52, 65, 88)
                    ),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = NativeUi.dp(activity, 10)
                    }
                )
            }.apply { NativeUi.margins(this, activity, top = 16) }
        )
        content.addView(
            NativeUi.text(
                activity,
                "如您不同意任一协议，请选择“取消”并停止当前操作。您可以点击协议名称查看完整内容。",
                11f,
                false,
                Color.rgb(137, 148, 167)
            ).apply {
                setLineSpacing(0f, 1.2f)
                NativeUi.margins(this, activity, top = 11, bottom = 16)
            }
        )

        val actions = NativeUi.row(activity)
        val cancel = NativeUi.text(activity, "取消", 14f, true, Color.rgb(77, 91, 114)).apply {
            gravity = Gravity.CENTER
            background = NativeUi.rounded(Color.rgb(238, 241, 246), 0, NativeUi.dp(activity, 12))
            setOnClickListener { dialog.dismiss() }
        }
        val continueButton = NativeUi.text(activity, continueTitle, 14f, true, Color.WHITE).apply {
            gravity = Gravity.CENTER
            setOnClickListener {
                // This guard stops onContinue even if a click reaches the button while it is
                // disabled and unchecked.
                if (!checkBox.isChecked) return@setOnClickListener
                // The sheet is dismissed before onContinue runs, so anything the callback shows
                // does not appear beneath it.
                dialog.dismiss()
                onContinue()
            }
        }
        // Each check change restyles Continue, and the direct call right after applies the
        // unchecked, disabled style before the sheet is first shown.
        checkBox.setOnCheckedChangeListener { _, _ -> refreshProceedButton(continueButton, checkBox, activity) }
        refreshProceedButton(continueButton, checkBox, activity)
        // Both buttons get weight 1 and width 0, so they split the row equally apart from the 12dp
        // gap before Continue.
        actions.addView(cancel, LinearLayout.LayoutParams(0, NativeUi.dp(activity, 48), 1f))
        actions.addView(
            continueButton,
            LinearLayout.LayoutParams(0, NativeUi.dp(activity, 48), 1f).apply {
                marginStart = NativeUi.dp(activity, 12)
            }
        )
        content.addView(actions)

        val scrollView = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val root = FrameLayout(activity).apply {
            setPadding(NativeUi.dp(activity, 12), 0, NativeUi.dp(activity, 12), NativeUi.dp(activity, 12))
            // Bottom gravity inside the padded frame pins the sheet to the bottom, with 12dp of
            // space at the sides and bottom edge.
            addView(scrollView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // The window is adjusted after show(). A transparent background lets the content's 24dp
        // rounded corners show, full width with bottom gravity makes it a sheet, and dimAmount
        // 0.42 sets how much the screen behind darkens.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.42f }
        }
    }

    /**
     * Lays out a bordered row: a 38dp icon tile, then title and summary taking the remaining
     * width, then a chevron. A tap anywhere on the row opens the matching document over the given
     * dialog.
     */
    private fun agreementCard(activity: MainActivity, dialog: Dialog, title: String, summary: String, privacy: Boolean): View {
        return NativeUi.row(activity).apply {
            setPadding(NativeUi.dp(activity, 13), NativeUi.dp(activity, 12), NativeUi.dp(activity, 13), NativeUi.dp(activity, 12))
            background = NativeUi.rounded(Color.rgb(248, 250, 253), Color.rgb(226, 232, 242), NativeUi.dp(activity, 13), NativeUi.dp(activity, 1))
            isClickable = true
            isFocusable = true
            setOnClickListener { showLegalDocument(activity, privacy, dialog) }
            addView(
                NativeUi.icon(activity, if (privacy) R.drawable.ic_lucide_shield_alert else R.drawable.ic_lucide_file_text, Color.rgb(37, 99, 235), 18).apply {
                    setPadding(NativeUi.dp(activity, 10), NativeUi.dp(activity, 10), NativeUi.dp(activity, 10), NativeUi.dp(activity, 10))
                    background = NativeUi.rounded(Color.rgb(234, 241, 255), 0, NativeUi.dp(activity, 10))
                },
                LinearLayout.LayoutParams(NativeUi.dp(activity, 38), NativeUi.dp(activity, 38))
            )
            addView(
                NativeUi.column(activity).apply {
                    addView(NativeUi.text(activity, title, 14f, true, Color.rgb(34, 49, 77)))
                    addView(
                        NativeUi.text(activity, summary, 11f, false, Color.rgb(123, 135, 155)).apply {
                            setLineSpacing(0f, 1.15f)
                            NativeUi.margins(this, activity, top = 4)
                        }
                    )
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = NativeUi.dp(activity, 12)
                }
            )
            addView(
                NativeUi.icon(activity, R.drawable.ic_lucide_chevron_right, Color.rgb(154, 165, 183), 17),
                LinearLayout.LayoutParams(NativeUi.dp(activity, 20), NativeUi.dp(activity, 38))
            )
        }
    }

    /**
     * Checked gives an enabled button at alpha 1 on blue, and unchecked gives a disabled button at
     * alpha 0.72 on grey. A new rounded background is built on each call.
     */
    private fun refreshProceedButton(button: TextView, checkBox: CheckBox, activity: MainActivity) {
        button.isEnabled = checkBox.isChecked
        button.alpha = if (checkBox.isChecked) 1f else 0.72f
        button.background = NativeUi.rounded(
            if (checkBox.isChecked) Color.rgb(37, 99, 235) else Color.rgb(184, 193, 208),
            0,
            NativeUi.dp(activity, 12)
        )
    }

    private fun showLegalDocument(activity: MainActivity, privacy: Boolean, parentDialog: Dialog) {
        // Outside taps are blocked on the sheet while the document is up, so the sheet cannot
        // close underneath it.
        parentDialog.setCanceledOnTouchOutside(false)
        val legalDialog = Dialog(activity).apply {
            // LegalScreen receives a close action that dismisses this document dialog, which in
            // turn triggers the dismiss listener below.
            setContentView(LegalScreen.createDocumentView(activity, privacy) { dismiss() })
            setCanceledOnTouchOutside(false)
            // Outside-tap cancel is restored only if the sheet is still showing, so a sheet that
            // has already closed is left alone.
            setOnDismissListener { if (parentDialog.isShowing) parentDialog.setCanceledOnTouchOutside(true) }
        }
        legalDialog.show()
        legalDialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            // Dimming is cleared because the white full-screen window already covers everything
            // behind it.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }
}

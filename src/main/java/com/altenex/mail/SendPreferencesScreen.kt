/*
 * Builds a scrolling form of sending preferences, and each control is filled from
 * MailPreferenceStore when the view is created. Edits stay in the controls only, and nothing is
 * written back until the save button is pressed. The save handler reads all five controls at that
 * moment and passes them to MailPreferenceStore.save in a single map, then shows a toast.
 */
package com.altenex.mail

import android.view.View
import com.altenex.mail.NativeUi.button
import com.altenex.mail.NativeUi.card
import com.altenex.mail.NativeUi.column
import com.altenex.mail.NativeUi.field
import com.altenex.mail.NativeUi.margins
import com.altenex.mail.NativeUi.muted
import com.altenex.mail.NativeUi.scroll
import com.altenex.mail.NativeUi.text

class SendPreferencesScreen : NativeScreen {
    override fun create(activity: MainActivity): View {
        val container = page(activity, "发信设置", "管理无主题提醒、默认抄送和邮件签名。")
        // No default is passed here, so a missing value falls back to whatever
        // MailPreferenceStore.boolean uses; the signature switch below passes false explicitly.
        val confirmEmptyToggle = preferenceSwitch(
            activity,
            "无主题时提醒我",
            MailPreferenceStore.boolean(activity, MailPreferenceStore.CONFIRM_EMPTY_SUBJECT)
        )
        // The hint asks for comma-separated addresses, but this screen neither splits nor checks
        // them: the text is stored as typed, apart from trimming.
        val defaultCc = field(activity, "默认抄送邮箱，多个用逗号分隔").apply {
            setText(MailPreferenceStore.string(activity, MailPreferenceStore.DEFAULT_CC))
        }
        val defaultBcc = field(activity, "默认密送邮箱，多个用逗号分隔").apply {
            setText(MailPreferenceStore.string(activity, MailPreferenceStore.DEFAULT_BCC))
        }
        val signatureEnabledToggle = preferenceSwitch(
            activity,
            "启用邮件签名",
            MailPreferenceStore.boolean(activity, MailPreferenceStore.SIGNATURE_ENABLED, false)
        )
        val signature = field(activity, "输入邮件签名", multiline = true).apply {
            setText(MailPreferenceStore.string(activity, MailPreferenceStore.SIGNATURE))
            minLines = 5
        }
        container.addView(card(activity, column(activity).apply {
            addView(text(activity, "发送确认", 14f, true))
            addView(confirmEmptyToggle.also { margins(it, activity, top = 7) })
        }))
        container.addView(card(activity, column(activity).apply {
            addView(text(activity, "默认抄送", 14f, true))
            addView(defaultCc.also { margins(it, activity, top = 8) })
            addView(defaultBcc.also { margins(it, activity, top = 8) })
        }).apply { margins(this, activity, top = 9) })
        container.addView(card(activity, column(activity).apply {
            addView(text(activity, "邮件签名", 14f, true))
            addView(signatureEnabledToggle.also { margins(it, activity, top = 7) })
            addView(signature.also { margins(it, activity, top = 8) })
            addView(text(activity, "签名会自动添加到新邮件、回复和转发内容前。", 9f, false, muted).also { margins(it, activity, top = 7) })
        }).apply { margins(this, activity, top = 9) })
        container.addView(button(activity, "保存发信设置") {
            // trim() removes only leading and trailing whitespace, so "  a, b " is saved as "a,
            // b". A cleared field saves an empty string, and the signature text is saved even when
            // its switch is off.
            MailPreferenceStore.save(
                activity,
                mapOf(
                    MailPreferenceStore.CONFIRM_EMPTY_SUBJECT to confirmEmptyToggle.isChecked,
                    MailPreferenceStore.DEFAULT_CC to defaultCc.text.toString().trim(),
                    MailPreferenceStore.DEFAULT_BCC to defaultBcc.text.toString().trim(),
                    MailPreferenceStore.SIGNATURE_ENABLED to signatureEnabledToggle.isChecked,
                    MailPreferenceStore.SIGNATURE to signature.text.toString().trim()
                )
            )
            activity.toast("发信设置已保存")
        }.also { margins(it, activity, top = 12) })
        // The scroll view wraps the container only after every card and the button are added, so a
        // long signature field can extend the form past the screen.
        return scroll(activity, container)
    }
}

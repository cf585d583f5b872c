/*
 * Shows three switches for reading behaviour, each set from MailPreferenceStore when the page is
 * built, and writes them back only when the save button is tapped. The switches are local views
 * captured by the button's click lambda, so toggling a switch stores nothing until save. One card
 * holds the read-state switch, and a second holds remote images, link confirmation and a hint.
 */
package com.altenex.mail

import android.view.View
import android.widget.Switch

class ReadPreferencesScreen : NativeScreen {
    override fun create(activity: MainActivity): View {
        val screen = page(
            activity,
            "读信设置",
            "管理已读状态、外部链接和远程图片安全。"
        )
        // Each switch starts from the stored value, so the page shows the current settings and not
        // defaults.
        val autoMarkRead = preferenceSwitch(
            activity,
            "打开邮件后自动标为已读",
            MailPreferenceStore.boolean(activity, MailPreferenceStore.AUTO_MARK_READ)
        )
        val remoteImages = preferenceSwitch(
            activity,
            "加载邮件中的远程图片",
            MailPreferenceStore.boolean(activity, MailPreferenceStore.LOAD_REMOTE_IMAGES)
        )
        val confirmLinks = preferenceSwitch(
            activity,
            "打开外部链接前确认",
            MailPreferenceStore.boolean(activity, MailPreferenceStore.CONFIRM_EXTERNAL_LINKS)
        )
        screen.addView(
            NativeUi.card(
                activity,
                NativeUi.column(activity).apply {
                    addView(NativeUi.text(activity, "已读状态", 14.0f, true))
                    NativeUi.margins(autoMarkRead, activity, 0, 7)
                    addView(autoMarkRead)
                }
            )
        )
        val contentCard = NativeUi.card(
            activity,
            NativeUi.column(activity).apply {
                addView(NativeUi.text(activity, "内容与安全", 14.0f, true))
                NativeUi.margins(remoteImages, activity, 0, 7)
                addView(remoteImages)
                NativeUi.margins(confirmLinks, activity, 0, 7)
                addView(confirmLinks)
                val hint = NativeUi.text(
                    activity,
                    "关闭远程图片可减少追踪像素暴露；仍可在单封邮件中手动加载。",
                    9.0f,
                    false,
                    NativeUi.muted
                )
                NativeUi.margins(hint, activity, 0, 8)
                addView(hint)
            }
        )
        NativeUi.margins(contentCard, activity, 0, 9)
        screen.addView(contentCard)
        // The lambda holds the three switches, so their isChecked values are read when the button
        // is tapped, not when the page is created.
        val saveButton = NativeUi.button(activity, "保存读信设置") {
            saveReadPreferences(activity, autoMarkRead, remoteImages, confirmLinks)
        }
        NativeUi.margins(saveButton, activity, 0, 12)
        screen.addView(saveButton)
        return NativeUi.scroll(activity, screen)
    }

    /**
     * Writes all three keys in one save call, whichever switch changed; turning off only remote
     * images stores LOAD_REMOTE_IMAGES as false and rewrites the other two with their shown
     * values.
     */
    private fun saveReadPreferences(
        activity: MainActivity,
        autoMarkRead: Switch,
        remoteImages: Switch,
        confirmLinks: Switch
    ) {
        MailPreferenceStore.save(
            activity,
            mapOf(
                MailPreferenceStore.AUTO_MARK_READ to autoMarkRead.isChecked,
                MailPreferenceStore.LOAD_REMOTE_IMAGES to remoteImages.isChecked,
                MailPreferenceStore.CONFIRM_EXTERNAL_LINKS to confirmLinks.isChecked
            )
        )
        activity.toast("读信设置已保存")
    }
}

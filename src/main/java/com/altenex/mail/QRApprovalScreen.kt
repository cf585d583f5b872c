/*
 * Lets a signed-in user approve a web login from a QR code, which is either scanned with the ZXing
 * camera intent or pasted as text. create builds the page and stores the activity and text field,
 * so it must run before onActivityResult or inspect use them. A scan result is copied into the
 * field and sent to inspect, the same path the confirm button takes. inspect reads the request id
 * and approval token from the URI and posts them for inspection. It shows the returned device
 * name, and approves only if the user taps allow.
 */
package com.altenex.mail

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.google.zxing.integration.android.IntentIntegrator
import org.json.JSONObject

/**
 * 扫码登录
 * POST /v1/unified/auth/qr/inspect + /v1/unified/auth/qr/approve
 */
class QRApprovalScreen : NativeScreen {
    /**
     * Set first in create; reading it before then throws, because it is lateinit.
     */
    private lateinit var activity: MainActivity
    /**
     * onActivityResult writes scanned text into this field, so create must have built it first.
     */
    private lateinit var content: EditText

    override fun create(activity: MainActivity): View {
        this.activity = activity
        val screen = page(activity, "扫一扫登录", "扫描网页端二维码后会确认设备名称。若系统相机未直接打开本 App，也可粘贴二维码中的完整内容。")
        content = NativeUi.field(activity, "粘贴 dggmail://login?... 二维码内容", false, true)
        screen.addView(content)
        NativeUi.button(activity, "打开相机扫描", false) {
            // Limits scanning to QR codes and turns off the beep; the result comes back through
            // onActivityResult.
            IntentIntegrator(activity)
                .setDesiredBarcodeFormats("QR_CODE")
                .setPrompt("扫描云雀邮箱网页登录二维码")
                .setBeepEnabled(false)
                .initiateScan()
        }.also {
            NativeUi.margins(it, activity, 0, 10)
            screen.addView(it)
        }
        NativeUi.button(activity, "检查并确认登录") {
            inspect(content.text.toString())
        }.also {
            NativeUi.margins(it, activity, 0, 10)
            screen.addView(it)
        }
        return NativeUi.scroll(activity, screen)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // parseActivityResult returns null for request codes that do not belong to the scanner, so
        // returning false leaves the result for other handlers.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data) ?: return false
        if (resultCode == Activity.RESULT_OK) {
            result.contents?.takeIf { it.isNotBlank() }?.let { contents ->
                content.setText(contents)
                inspect(contents)
            }
        }
        // A scanner result counts as handled even when the scan is cancelled or empty.
        return true
    }

    private fun inspect(raw: String) {
        // A parse failure gives null, and opaque URIs are dropped because getQueryParameter throws
        // on them.
        val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull()?.takeIf { it.isHierarchical }
        val requestId = uri?.getQueryParameter("requestId") ?: uri?.getQueryParameter("request_id")
        val approvalToken = uri?.getQueryParameter("approvalToken") ?: uri?.getQueryParameter("approval_token")
        if (requestId.isNullOrBlank() || approvalToken.isNullOrBlank()) {
            activity.toast("二维码内容无效")
            return
        }

        // The same payload goes to inspect and, after the user agrees, to approve.
        val payload = JSONObject().put("requestId", requestId).put("approvalToken", approvalToken)
        // Inspect is posted without a session token; the approve call inside the dialog adds
        // activity.session.token.
        activity.api.request("/v1/unified/auth/qr/inspect", "POST", payload) { result ->
            result.onSuccess { body ->
                AlertDialog.Builder(activity)
                    .setTitle("确认网页登录")
                    .setMessage("设备：${body.optString("deviceName")}\n仅在确认是本人操作时允许。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("允许登录") { _, _ ->
                        activity.api.request(
                            "/v1/unified/auth/qr/approve",
                            "POST",
                            payload,
                            activity.session.token
                        ) { approveResult ->
                            approveResult.onSuccess {
                                activity.toast("网页登录已确认")
                                // The screen closes only after a confirmed approval; a failure
                                // leaves it open so the user can try again.
                                activity.navigateBack()
                            }.onFailure {
                                activity.toast(it.message ?: "确认失败")
                            }
                        }
                    }
                    .show()
            }.onFailure {
                activity.toast(it.message ?: "二维码检查失败", true)
            }
        }
    }
}

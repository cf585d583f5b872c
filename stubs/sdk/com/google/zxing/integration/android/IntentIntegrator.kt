// Stands in for zxing's IntentIntegrator (com.google.zxing.integration.android), the helper that
// asks the device's barcode scanner (the camera) for one scan and reads its answer. Only the
// members QRApprovalScreen calls. The scanner itself is a device: initiateScan starts its scan
// intent, and whoever plays the camera answers that intent with the scanned text.
package com.google.zxing.integration.android

import android.app.Activity
import android.content.Intent

class IntentIntegrator(private val activity: Activity) {
    private val extras = Intent()

    fun setDesiredBarcodeFormats(vararg formats: String): IntentIntegrator {
        extras.putExtra(FORMATS, formats.joinToString(","))
        return this
    }

    fun setPrompt(prompt: String): IntentIntegrator {
        extras.putExtra(PROMPT_MESSAGE, prompt)
        return this
    }

    fun setBeepEnabled(enabled: Boolean): IntentIntegrator {
        extras.putExtra(BEEP_ENABLED, enabled)
        return this
    }

    fun initiateScan() {
        val intent = Intent(ACTION_SCAN).putExtras(extras)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 0x0000c0de
        const val ACTION_SCAN = "com.google.zxing.client.android.SCAN"
        const val RESULT = "SCAN_RESULT"
        private const val FORMATS = "SCAN_FORMATS"
        private const val PROMPT_MESSAGE = "PROMPT_MESSAGE"
        private const val BEEP_ENABLED = "BEEP_ENABLED"

        /** The scan's answer for this integrator's request code, or null for any other request. */
        @JvmStatic
        fun parseActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): IntentResult? {
            if (requestCode != REQUEST_CODE) return null
            if (resultCode != Activity.RESULT_OK) return IntentResult(null)
            return IntentResult(intent?.getStringExtra(RESULT))
        }
    }
}

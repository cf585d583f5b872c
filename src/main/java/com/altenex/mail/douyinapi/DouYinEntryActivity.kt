package com.altenex.mail.douyinapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.altenex.mail.SocialAuthManager
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory

/**
 * Douyin answers a sign-in authorization by starting this activity (the request's
 * callerLocalEntry); it only hands the answer to SocialAuthManager and closes. An intent the SDK
 * cannot read is handed on as no answer.
 */
class DouYinEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        val api = DouYinOpenApiFactory.create(this)
        if (api == null || !api.handleIntent(intent) { SocialAuthManager.handleDouyin(it) }) {
            SocialAuthManager.handleDouyin(null)
        }
        finish()
    }
}

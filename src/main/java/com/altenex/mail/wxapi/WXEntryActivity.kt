package com.altenex.mail.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.altenex.mail.BuildConfig
import com.altenex.mail.SocialAuthManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat answers a sign-in authorization by starting this activity; it only hands the answer to
 * SocialAuthManager and closes. WXPayEntryActivity does the same for payments.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onResp(resp: BaseResp) {
        SocialAuthManager.handleWechat(resp)
    }

    private fun handle(intent: Intent?) {
        WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, true).handleIntent(intent, this)
        finish()
    }
}

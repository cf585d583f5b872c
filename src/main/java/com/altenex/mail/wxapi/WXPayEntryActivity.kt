package com.altenex.mail.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.altenex.mail.WechatPayManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat answers a payment by starting this activity; it only hands the answer to
 * WechatPayManager and closes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private val wechatAppId = "YOUR_WECHAT_APP_ID"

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
        WechatPayManager.handlePayResp(resp)
    }

    private fun handle(intent: Intent?) {
        WXAPIFactory.createWXAPI(this, wechatAppId, true).handleIntent(intent, this)
        finish()
    }
}

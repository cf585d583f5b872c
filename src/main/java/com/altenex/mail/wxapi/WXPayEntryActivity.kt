package com.altenex.mail.wxapi

import com.altenex.mail.WechatPayManager
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * WeChat answers a payment by starting this activity; it only hands the answer to
 * WechatPayManager and closes.
 */
class WXPayEntryActivity : WXEntryActivity() {
    override fun onResp(resp: BaseResp) {
        WechatPayManager.handlePayResp(resp)
    }
}

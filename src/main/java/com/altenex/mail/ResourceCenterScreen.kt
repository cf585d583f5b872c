/*
 * Shows the signed-in user's plan and resource quotas on a scrollable page. create builds the page
 * header and a loading message, then load requests the unified profile endpoint. When the reply
 * arrives, render replaces everything below the header with a summary card, an upgrade card for
 * basic plans and a list of manageable resources. Each list row opens another screen through a
 * click callback that resourceRow wires up.
 */
package com.altenex.mail

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

class ResourceCenterScreen : NativeScreen {
    /**
     * Both fields are assigned in create and read by load, render and the row helpers, so create
     * must run before any of those.
     */
    private lateinit var activity: MainActivity
    private lateinit var root: LinearLayout
    override fun create(activity: MainActivity): View {
        this.activity = activity
        root = NativeUi.column(activity); root.setPadding(NativeUi.dp(activity,14), NativeUi.dp(activity,10), NativeUi.dp(activity,14), NativeUi.dp(activity,28))
        NativeUi.applyTopInset(root, 4)
        root.addView(NativeUi.pageHeader(activity,"资源中心"){ activity.navigateBack() })
        // This placeholder sits at child index 1 until render removes it; if the request fails it
        // stays on screen beside the toast.
        root.addView(NativeUi.text(activity,"正在读取资源信息…",11f,false,NativeUi.muted).apply{gravity=Gravity.CENTER;setPadding(0,NativeUi.dp(activity,60),0,0)})
        // The request returns through a callback, so this view is returned first and render fills
        // it in later.
        load(); return NativeUi.scroll(activity, root)
    }
    /**
     * The Result goes to exactly one branch: success renders the JSON, and failure shows the
     * exception message or a fixed fallback text.
     */
    private fun load(){activity.api.request("/v1/unified/me",token=activity.session.token){result->result.onSuccess{render(it)};result.exceptionOrNull()?.let{activity.toast(it.message?:"资源加载失败",true)}}}
    private fun render(value: JSONObject) {
        // Keep only the page header, drop the previously rendered content
        while(root.childCount>1)root.removeViewAt(1)
        // Missing objects become empty JSONObjects, so the quota counts read as 0 instead of
        // throwing. Only the exact planCode "personal_pro" counts as pro; a missing or other code
        // renders the basic layout.
        val tenant=value.optJSONObject("tenant")?:JSONObject(); val quotas=tenant.optJSONObject("quotas")?:JSONObject(); val pro=tenant.optString("planCode")=="personal_pro"
        // The title takes weight 1, which pushes the plan badge to the row's end.
        val card=NativeUi.column(activity); val head=NativeUi.row(activity); head.addView(NativeUi.text(activity,"资源中心",18f,true,Color.WHITE),LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)); val badge=NativeUi.text(activity,if(pro)"专业版"else"基础版",9f,true,Color.WHITE).apply{gravity=Gravity.CENTER;setPadding(NativeUi.dp(activity,9),0,NativeUi.dp(activity,9),0);background=NativeUi.rounded(Color.argb(45,255,255,255),0,NativeUi.dp(activity,10))}; head.addView(badge,LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,NativeUi.dp(activity,29))); card.addView(head)
        card.addView(NativeUi.text(activity,"套餐与增值资源均可独立管理",10f,false,Color.rgb(220,231,255)).apply{NativeUi.margins(this,activity,0,4)})
        // The storage figure comes from the pro flag alone, not from the response; the two counts
        // come from quotas, for example a missing maxDomains shows "0". Each cell has weight 1, so
        // the three share the width equally.
        val metrics=NativeUi.row(activity); arrayOf(Pair(if(pro)"50 GB" else "500 MB","网盘"),Pair(quotas.optInt("maxMailboxes").toString(),"邮箱额度"),Pair(quotas.optInt("maxDomains").toString(),"域名额度")).forEach{(figure,label)->metrics.addView(resourceMetric(figure,label),LinearLayout.LayoutParams(0,NativeUi.dp(activity,54),1f))}; NativeUi.margins(metrics,activity,0,12); card.addView(metrics)
        root.addView(NativeUi.card(activity,card).apply{background=NativeUi.gradient(intArrayOf(Color.rgb(49,112,243),Color.rgb(37,79,198)),NativeUi.dp(activity,17));NativeUi.margins(this,activity,0,13)})
        // Only basic plans get this upgrade card, placed between the summary card and the resource
        // list.
        if(!pro){val upgrade=NativeUi.column(activity);upgrade.addView(NativeUi.text(activity,"开通个人专业版",15f,true));upgrade.addView(NativeUi.text(activity,"不限邮箱容量与每日发信，网盘提升至 50 GB，并包含 1 个自定义域名额度。",10f,false,NativeUi.muted).apply{NativeUi.margins(this,activity,0,5)});upgrade.addView(NativeUi.button(activity,"查看专业版套餐"){activity.navigate(SubscriptionScreen())}.apply{NativeUi.margins(this,activity,0,10)});root.addView(NativeUi.card(activity,upgrade).apply{NativeUi.margins(this,activity,0,10)})}
        val section=NativeUi.column(activity);section.addView(NativeUi.text(activity,"可管理资源",14f,true).apply{NativeUi.margins(this,activity,0,0,0,4)})
        // The first three rows all open SubscriptionScreen; the pro flag only changes their note
        // and badge text.
        resourceRow(section,"网盘容量",if(pro)"当前 50 GB，可按容量继续升级" else "当前 500 MB，可单独购买容量包","可购买"){activity.navigate(SubscriptionScreen())}
        resourceRow(section,"增购邮箱额度",if(pro)"为统一账号增加平台托管邮箱" else "开通专业版后可增购",if(pro)"可增购" else "需专业版"){activity.navigate(SubscriptionScreen())}
        resourceRow(section,"增购域名额度",if(pro)"支持 +1、+2、+3、+5 档位" else "专业版包含 1 个自定义域名额度",if(pro)"可增购" else "需专业版"){activity.navigate(SubscriptionScreen())}
        // The pro flag is passed on so the domain screen can adapt to the plan.
        resourceRow(section,"管理自定义域名","添加域名并验证 MX、SPF、DKIM、DMARC","管理"){activity.navigate(CustomDomainScreen(pro))}
        root.addView(NativeUi.card(activity,section).apply{NativeUi.margins(this,activity,0,10)})
    }
    /**
     * Stacks the bold value above its smaller label, both centered, inside one metric cell.
     */
    private fun resourceMetric(value:String,label:String)=NativeUi.column(activity).apply{gravity=Gravity.CENTER;addView(NativeUi.text(activity,value,13f,true,Color.WHITE).apply{gravity=Gravity.CENTER});addView(NativeUi.text(activity,label,8f,false,Color.rgb(218,230,255)).apply{gravity=Gravity.CENTER;NativeUi.margins(this,activity,0,3)})}
    /**
     * The icon is picked by substring of the title: a title containing the storage word gets the
     * cloud icon, one containing the domain word gets the globe, and anything else gets the
     * at-sign. The text column takes the remaining width, so the badge and chevron stay at the
     * end, and the whole row is the click target.
     */
    private fun resourceRow(parent:LinearLayout,title:String,note:String,badge:String,action:()->Unit){val row=NativeUi.row(activity);row.setPadding(NativeUi.dp(activity,2),NativeUi.dp(activity,12),NativeUi.dp(activity,2),NativeUi.dp(activity,12));row.isClickable=true;row.isFocusable=true;row.setOnClickListener{action()};val icon=NativeUi.icon(activity,if(title.contains("网盘"))R.drawable.ic_lucide_cloud else if(title.contains("域名"))R.drawable.ic_lucide_globe_2 else R.drawable.ic_lucide_at_sign,NativeUi.blue,18,title).apply{setPadding(NativeUi.dp(activity,9),NativeUi.dp(activity,9),NativeUi.dp(activity,9),NativeUi.dp(activity,9));background=NativeUi.rounded(NativeUi.softBlue,0,NativeUi.dp(activity,10))};row.addView(icon,LinearLayout.LayoutParams(NativeUi.dp(activity,36),NativeUi.dp(activity,36)));val text=NativeUi.column(activity);text.addView(NativeUi.text(activity,title,12f,true));text.addView(NativeUi.text(activity,note,9f,false,NativeUi.muted).apply{NativeUi.margins(this,activity,0,3)});row.addView(text,LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f).apply{marginStart=NativeUi.dp(activity,10)});row.addView(NativeUi.text(activity,badge,9f,true,NativeUi.blue).apply{setPadding(NativeUi.dp(activity,7),NativeUi.dp(activity,4),NativeUi.dp(activity,7),NativeUi.dp(activity,4));background=NativeUi.rounded(NativeUi.softBlue,0,NativeUi.dp(activity,9))});row.addView(NativeUi.icon(activity,R.drawable.ic_lucide_chevron_right,NativeUi.muted,17),LinearLayout.LayoutParams(NativeUi.dp(activity,24),NativeUi.dp(activity,30)).apply{marginStart=NativeUi.dp(activity,4)});parent.addView(row)}
}

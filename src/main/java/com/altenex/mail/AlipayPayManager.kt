/*
 * Starts an Alipay payment with PayTask.payV2 on a background thread and returns a Result to the
 * caller on the main thread. The SDK's resultStatus is mapped to success or to a failure carrying
 * a Chinese message. A busy flag allows one payment at a time. attach/detach and pay keep a weak
 * reference to the current host activity.
 */
package com.altenex.mail

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.alipay.sdk.app.PayTask

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

object AlipayPayManager {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * payV2 blocks, so it runs here instead of on the main thread, and the single thread runs
     * tasks one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var host: WeakReference<Activity> = WeakReference(null)
    /**
     * The flag is cleared only inside the main-thread post, so a second pay before the first
     * returns fails immediately instead of queueing.
     */
    private var busy = false

    fun attach(activity: Activity) {
        host = WeakReference(activity)
    }

    fun detach(activity: Activity) {
        // The identity check means detaching an older activity does not clear a newer one that has
        // already been attached.
        if (host.get() === activity) {
            host.clear()
        }
    }

    /**
     * A blank order string or a busy manager calls completion at once on the caller's thread
     * without starting work. Otherwise completion runs later on the main thread.
     */
    fun pay(activity: Activity, orderString: String, completion: (Result<Unit>) -> Unit) {
        val payStr = orderString.trim()
        if (payStr.isBlank()) {
            completion(Result.failure(IllegalStateException("支付宝订单串为空")))
            return
        }
        if (busy) {
            completion(Result.failure(IllegalStateException("已有支付宝支付正在进行")))
            return
        }
        busy = true
        host = WeakReference(activity)
        executor.execute {
            val result = runCatching {
                val payTask = PayTask(activity)
                val map = payTask.payV2(payStr, true)
                parsePayResult(map)
            }
            // busy is reset before completion runs, so the callback may start another payment.
            // Exceptions thrown by PayTask or parsing arrive as failures.
            mainHandler.post {
                busy = false
                result.onSuccess { status ->
                    when (status) {
                        "9000" -> completion(Result.success(Unit))
                        // 8000、6004：支付结果处理中或未知，按成功回调
                        "8000", "6004" -> completion(Result.success(Unit))
                        "6001" -> completion(Result.failure(IllegalStateException("已取消支付宝支付")))
                        "4000" -> completion(Result.failure(IllegalStateException("订单支付失败")))
                        "6002" -> completion(Result.failure(IllegalStateException("网络连接出错，请稍后重试")))
                        else -> completion(Result.failure(IllegalStateException("支付宝支付未完成（$status）")))
                    }
                }.onFailure { completion(Result.failure(it)) }
            }
        }
    }

    /**
     * A null or empty map yields 4000, which becomes the "order failed" error. Otherwise the
     * resultStatus key is used, or else the first value is scanned for a four-digit status with
     * optional braces, so "resultStatus={6001};memo=" gives 6001, and no match also gives 4000.
     */
    private fun parsePayResult(raw: Map<String?, String?>?): String {
        if (raw.isNullOrEmpty()) return "4000"
        val direct = raw["resultStatus"]?.trim().orEmpty()
        if (direct.isNotBlank()) return direct
        val blob = raw.values.firstOrNull().orEmpty()
        return Regex("resultStatus=\\{?(\\d{4})\\}?").find(blob)?.groupValues?.getOrNull(1) ?: "4000"
    }
}

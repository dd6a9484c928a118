/*
 * Base class for a rewarded video ad. Subclasses supply loading, readiness, teardown and the real
 * show path. This class reports each lifecycle step to AdManager.adListener and the AdSdk listener
 * hubs, and to the event platform when AdManager.isEnabled. show stores the caller's callback.
 * onShown clears the reward flag and onRewarded sets it. finishWithResult then hands that flag to
 * the callback and the reward listeners before calling destroy, while onFailed answers the
 * callback with false. When AdSdk.skipAds is set, show runs a simulated flow instead of
 * showFallback. scheduleRetry destroys the ad after a delay that grows with each retry.
 */
package com.ixtafen.ad.base

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.ixtafen.event.EwEventSDK
import com.ixtafen.pool.AppPool
import com.ixtafen.util.MainHandler
import java.util.concurrent.TimeUnit

/**
 * @param activity Activity
 */
abstract class VideoAdBase(activity: Activity) {

    // =========================================================
    //                  Fields & Dependencies
    // =========================================================
    private val startTime: Long = System.currentTimeMillis()
    /**
     * Reset to zero by onFilled and raised by scheduleRetry, which caps only the value it uses for
     * the delay, not this counter.
     */
    private var retryCount = 0
    /**
     * Set by show and cleared right after it is invoked in finishWithResult or onFailed, so a
     * later close or failure cannot answer it a second time.
     */
    private var pendingCallback: ((Boolean) -> Unit)? = null
    /**
     * True only between onRewarded and the next finishWithResult or onShown.
     */
    private var rewarded = false

    /** 当前持有的 Activity 上下文 */
    protected var activity: Activity = activity

    /**
     * The block returns true. The amount is whole seconds from AdSdk.startTime to when this
     * instance was created, so 12,500 ms gives 12.
     */
    init {
        AdSdk.adState.tryAddFlag(16L/*ad_request*/) {
            if (AdManager.isEnabled) {
                EwEventSDK.getEventPlatform().logEvent(this@VideoAdBase.activity, "ad_counting",
                    mapOf(
                        "target_key" to "ad_request",
                        "ad_type" to AdType.VIDEO.value,
                        "amount" to ((startTime - AdSdk.startTime) / 1000).toInt()
                    )
                )
            }
            true
        }
    }

    // =========================================================
    //                  Activity Lifecycle
    // =========================================================

    /** 绑定到当前上下文并重新触发加载 */
    fun withActivity(activity: Activity) {
        // Replaces the context that later event logs use, then starts a load on the new activity.
        this.activity = activity
        load(activity)
    }

    // =========================================================
    //                  Abstract Methods
    // =========================================================

    /** 资源是否已准备好 */
    protected abstract fun isReady(): Boolean

    /** 触发加载 */
    abstract fun load(activity: Activity)

    /** 在广告关闭、失败或重试时调用 */
    abstract fun destroy()

    /** 非内部测试时的展示逻辑 */
    protected abstract fun showFallback()
    /** 广告是否可用 */
    fun isAvailable(): Boolean = AdSdk.skipAds || isReady()

    // =========================================================
    //                  Ad Lifecycle Callbacks
    // =========================================================

    /**
     * 广告开始展示
     */
    fun onShown(adProvider:String?) {
        // Drops any reward left from an earlier show, so finishWithResult reports only a reward
        // earned during this one.
        rewarded = false
        val listener = AdManager.adListener
        listener?.onShown(adProvider, AdType.VIDEO)
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(activity, "ad_show",
                mapOf(
                    "ad_type" to AdType.VIDEO.value,
                    "ad_provider" to (adProvider ?: "unknown")
                )
            )
        }
    }

    /**
     * 广告填充成功
     * @param adProvider String?
     */
    fun onFilled(adProvider:String?){
        AdSdk.adState.tryAddFlag(32L/*ad_fill*/){
            // Seconds from this instance's creation to the fill: created at 10,000 ms and filled
            // at 13,700 ms gives 3.
            val timeInSeconds = ((System.currentTimeMillis() - startTime) / 1000).toInt()
            if (AdManager.isEnabled){
                EwEventSDK.getEventPlatform().logEvent(activity, "ad_counting",
                    mapOf(
                        "target_key" to "ad_fill",
                        "ad_type" to AdType.VIDEO.value,
                        "amount" to timeInSeconds
                    )
                )
            }
            true
        }
        // 通知广告已加载
        AdSdk.adLoadedEvents.notifyListeners { onAdLoaded(AdType.VIDEO) }
        val listener = AdManager.adListener
        listener?.onLoaded(adProvider, AdType.VIDEO)
        // A successful fill restarts the backoff, so the next scheduleRetry waits the shortest
        // delay again.
        retryCount = 0
    }

    /**
     * 广告被点击
     *
     * @param adProvider String?
     */
    fun recordClick(adProvider: String?) {
        val listener = AdManager.adListener
        listener?.onClicked(adProvider, AdType.VIDEO)
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(activity, "ad_click",
                mapOf(
                    "ad_type" to AdType.VIDEO.value,
                    "ad_provider" to (adProvider ?: "unknown")
                )
            )
        }
    }

    /**
     * 广告关闭时收集结果并触发回调
     */
    fun finishWithResult(adProvider:String?) {
        // Captured before the flag is reset below, so the callback, the reward listeners and the
        // ok/cancel event all see the same value.
        val result = rewarded
        pendingCallback?.invoke(result)
        // Cleared after the call, so the callback fires at most once per show.
        pendingCallback = null
        AdSdk.rewardEvents.notifyListeners { onReward(AdType.VIDEO, result) }
        rewarded = false
        if (AdManager.isEnabled) {
            // A closed ad logs ad_ok if a reward was earned and ad_cancel otherwise.
            if (result) {
                EwEventSDK.getEventPlatform().logEvent(activity, "ad_ok",
                    mapOf(
                        "ad_type" to AdType.VIDEO.value,
                        "ad_provider" to (adProvider ?: "unknown")
                    )
                )
            } else {
                EwEventSDK.getEventPlatform().logEvent(activity, "ad_cancel",
                    mapOf(
                        "ad_type" to AdType.VIDEO.value,
                        "ad_provider" to (adProvider ?: "unknown")
                    )
                )
            }
        }
        val listener = AdManager.adListener
        listener?.onClosed(adProvider, AdType.VIDEO)
        // Teardown comes last, after the callback, the listeners and the close event have all run.
        destroy()
    }

    /**
     * 广告展示失败
     *
     * @param adProvider String?
     */
    fun onFailed(adProvider: String?) {
        // A failure counts as no reward for the waiting caller; the reward listeners and onClosed
        // are not notified here.
        pendingCallback?.invoke(false)
        pendingCallback = null
        destroy()
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(activity, "ad_error",
                mapOf(
                    "ad_type" to AdType.VIDEO.value,
                    "ad_provider" to (adProvider ?: "unknown")
                )
            )
        }
    }

    fun recordRevenue(
        adProvider: String,
        d: Double,
        adCurrency: String,
        adUnit: String,
        extra: Any?,
    ) {
        val listener = AdManager.adListener
        // adUnit fills the listener's location argument; the logged event below leaves out both
        // adUnit and extra.
        listener?.onRevenue(AdType.VIDEO,adProvider,d, adCurrency, adUnit, extra)
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(activity, "ad_revenue",
                mapOf(
                    "ad_type" to AdType.VIDEO.value,
                    "ad_provider" to adProvider,
                    "revenue" to d,
                    "ad_currency" to adCurrency
                )
            )
        }
    }

    /**
     * 标记广告已完成
     */
    fun onRewarded(adProvider:String?) {
        val listener = AdManager.adListener
        listener?.onRewarded(adProvider, AdType.VIDEO)
        val counter = AdSdk.videoCount
        // Each reward raises the shared AdSdk.videoCount by one.
        counter.value = counter.value + 1
        rewarded = true
    }

    /**
     * 广告需要重试时调用
     */
    fun scheduleRetry() {
        // The delay is 4 s shifted left by the capped attempt: retry 1 waits 8 s, 2 waits 16 s, 3
        // waits 32 s, and retry 4 and later wait 64 s.
        val attempt = (++retryCount).coerceAtMost(4)
        val backoff = TimeUnit.SECONDS.toMillis(4L shl attempt)
        // Only destroy runs after the delay, on the main thread; nothing here starts a new load.
        MainHandler.postOnMainDelayed({ destroy() }, backoff)
    }

    // =========================================================
    //                  Public API
    // =========================================================

    companion object

    /**
     * 展示广告；内部测试时弹出模拟广告对话框
     *
     * @param callback 回调
     */
    fun show( callback: ((Boolean) -> Unit)?) {
        // Stored before either branch, so both the simulated and the real path complete the same
        // callback.
        pendingCallback = callback
        if (AdSdk.skipAds) {
            onShown("inner_test")
            // A dialog needs a FragmentActivity; if the stored current activity is missing or of
            // another type, the else branch grants the reward at once.
            val host = AppPool["curActivity"] as? FragmentActivity
            if (host != null) {
                AlertDialog.Builder(host)
                    .setTitle("广告")
                    .setMessage("模拟广告流程")
                    .setPositiveButton("关闭") { _, _ ->
                        onRewarded("inner_test")
                        // The positive button grants the reward before finishing, so the callback
                        // gets true; the negative button finishes without one, giving false.
                        finishWithResult("inner_test")
                    }
                    .setNegativeButton("中断") { _, _ ->
                        finishWithResult("inner_test")
                    }
                    .setCancelable(false)
                    .setOnKeyListener { _, _, _ ->
                        true
                    }
                    .show()
            } else {
                onRewarded("inner_test")
                finishWithResult("inner_test")
            }
        } else {
            // The real ad path, left to the subclass.
            showFallback()
        }
    }
}

/*
 * Manages one interstitial ad slot. Subclasses supply loading, cache checks and rendering, while
 * this base class gates display with a cooldown, can show a dialog fragment before the ad, and
 * turns provider callbacks into listener notifications and analytics events. displayAd stores the
 * caller's result callback. onAdClosed completes it with true and onAdFailed completes it with
 * false, and each then clears it and calls reloadAd. scheduleRetry backs off exponentially until
 * onAdFilled resets its counter. lastShownTime lives in the companion, so every controller
 * instance shares the cooldown.
 */
package com.ixtafen.ad.base

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.ad.base.log.AdLog
import com.ixtafen.pool.AppPool
import com.ixtafen.util.MainHandler
import ui.dialog.DialogSource
import ui.dialog.ManagedDialogFragment
import java.util.concurrent.TimeUnit

abstract class InterstitialAdController (activity: FragmentActivity){
    /**
     * Cleared right after each invocation, so one display answers its caller once.
     */
    private var resultCallback: ((Boolean) -> Unit)? = null
    /**
     * Only replaced through setDialogFragment, which dismisses the previous fragment if it is
     * still showing.
     */
    private var dialogFragment: ManagedDialogFragment? = null
    protected var activity: FragmentActivity = activity

    protected abstract fun displayAdContent(activity: FragmentActivity?)

    /**
     * Read by init for the request latency and by onAdFilled for the fill time, both in whole
     * seconds.
     */
    private val createdTime = System.currentTimeMillis()

    protected abstract fun hasCachedAd(): Boolean
    abstract fun loadAd(activity: FragmentActivity)

    fun attach(activity: FragmentActivity) {
        // The stored activity is what every event log below is attributed to.
        this.activity = activity
        loadAd(activity)
    }

    fun displayAd(
        activity: FragmentActivity?,
        callback: ((Boolean) -> Unit)?
    ) {
        resultCallback = callback
        // When AdSdk.skipAds is set, no real ad is shown. A dialog runs the show and close
        // callbacks instead.
        if (AdSdk.skipAds) {
            // Called before the dialog appears, so lastShownTime and interstitialCount change just
            // as they do for a real ad.
            onAdShown(EXTENSION_TAG)
            // 测试模式下用对话框模拟广告流程
            val actualActivity = activity
                ?: AppPool["curActivity"] as? FragmentActivity

            // If no activity is found, the ad closes at once, so the caller's callback still gets
            // true.
            if (actualActivity != null) {
                // The dialog cannot be cancelled, and its key listener consumes every key, Back
                // included. Only the button closes it, and that goes through onAdClosed.
                AlertDialog.Builder(actualActivity)
                    .setTitle("广告")
                    .setMessage("模拟广告流程")
                    .setPositiveButton("关闭") { _, _ ->
                        onAdClosed(EXTENSION_TAG)
                    }
                    .setCancelable(false)
                    .setOnKeyListener { _, _, _ -> true }
                    .show()
            } else {
                onAdClosed(EXTENSION_TAG)
            }
        } else {
            displayAdContent(activity)
        }
    }
    /**
     * This is always true once AdSdk.skipAds is set, because the simulated path needs no cached
     * ad.
     */
    fun isLoaded() = AdSdk.skipAds || hasCachedAd()

    private var retryCount = 0


    fun scheduleRetry(){
        // Worked numbers: the first retry waits 2 shl 1 = 4 s, the second waits 8 s, and the sixth
        // and every later retry wait 2 shl 6 = 128 s.
        retryCount++
        val delay = minOf(retryCount, 6) // 最大指数级别 6 ≈ 128s
        val retryDelay = TimeUnit.SECONDS.toMillis(2L shl delay)
        MainHandler.postOnMainDelayed({ reloadAd() }, retryDelay)
    }



    /**
     * @return true: 展示
     * @return false: 未加载
     * @return null: 广告时间间隔太短，也算不展示
     */


    fun showInterstitial(
        activity: FragmentActivity?,
        ignoreTime: Boolean,
        resultCallback: ((Boolean) -> Unit)?
    ): Boolean? {
        // When ignoreTime is true the cooldown is enforced. When it is false, only the load state
        // decides.
        if (ignoreTime) {
            val now = System.currentTimeMillis()
            val intervalSec = EwConfigSDK.getIntParam(AdConfigKeys.interstitialTimeLimitedKey, 30)
            // lastShownTime starts at 0, so the first check passes. A negative interval makes this
            // branch always return null. Example: with 30 s and a last show 20 s ago, 20000 >
            // 30000 is false, so the result is null.
            val isTimeEnough = intervalSec >= 0 && (now - lastShownTime > intervalSec * 1000)
            if (isTimeEnough) {
                if (isLoaded()) {
                    // Set before anything is displayed, so a second call inside the interval
                    // returns null even while the ad is still pending.
                    lastShownTime = System.currentTimeMillis() // 重置时间，因为正在尝试展示

                    // rewardFactory wins. A dialog from dialogFactory is only used when
                    // rewardFactory is null or returns null, and it is wrapped through
                    // DialogSource.create.
                    val factory = AdManager.rewardFactory
                    val rewardFragment = activity?.let {
                        factory?.invoke(it) ?: AdManager.dialogFactory?.invoke(it)?.let { dialog ->
                            DialogSource.create(dialog, it.supportFragmentManager)
                        }
                    }

                    if (activity != null && rewardFragment != null) {
                        // The ad starts 3 s later, and the fragment is registered at that moment.
                        // dismissDialog at 6 s then removes it, so the fragment has roughly 3 s
                        // alongside the ad.
                        MainHandler.postOnMainDelayed({
                            this.displayAd(activity, resultCallback)
                            this.setDialogFragment(rewardFragment)
                        }, 3000L)

                        // 6秒后关闭对话框
                        MainHandler.postOnMainDelayed({
                            dismissDialog()
                        }, 6000L)
                    } else {
                        // Without an activity or a fragment, the ad is displayed at once.
                        this.displayAd(activity, resultCallback)
                    }

                    if (AdLog.instance != null) {
                        AdLog.info(TAG, "展示插屏")
                    }
                    // true is returned as soon as the display is started or scheduled, not after
                    // the ad has appeared.
                    return true
                } else {
                    if (AdLog.instance != null) {
                        AdLog.info(TAG, "插屏未加载")
                    }
                    return false
                }
            } else {
                if (AdLog.instance != null) {
                    AdLog.info(TAG, "插屏间隔时间低于${intervalSec}秒")
                }
                return null
            }
        } else {
            if (isLoaded()) {
                if (AdLog.instance != null) {
                    AdLog.info(TAG, "展示插屏")
                }
                displayAd(activity, resultCallback)
                return true
            } else {
                if (AdLog.instance != null) {
                    AdLog.info(TAG, "插屏未加载")
                }
                return false
            }
        }
    }


    /**
     * @return true: 已加载且间隔时间符合
     * @return false: 未加载
     * @return null: 间隔时间不符合
     */
    fun checkReady(ignoreTime: Boolean): Boolean? {
        // Same gate as showInterstitial, but nothing is shown and lastShownTime is left untouched.
        if (ignoreTime) {
            val now = System.currentTimeMillis()
            val intervalSec = EwConfigSDK.getIntParam(AdConfigKeys.interstitialTimeLimitedKey, 30)
            val isTimeEnough = intervalSec >= 0 && (now - lastShownTime > intervalSec * 1000)
            return if (isTimeEnough) {
                val loaded = isLoaded()
                if (AdLog.instance != null) {
                    AdLog.info(TAG, "插屏${if (!loaded) "未" else "已"}加载")
                }
                loaded
            } else {
                if (AdLog.instance != null) {
                    AdLog.info(TAG, "插屏间隔时间低于${intervalSec}秒")
                }
                null
            }
        } else {
            val loaded = isLoaded()
            if (AdLog.instance != null) {
                AdLog.info(TAG, "插屏${if (!loaded) "未" else "已"}加载")
            }
            return loaded
        }
    }

    fun setDialogFragment(d: ManagedDialogFragment?) {
        val old = dialogFragment
        // The dismissal is posted to the main thread, but the field is replaced immediately, so
        // the old fragment is no longer tracked.
        if(old != null && old.isShowingSafe()){
            MainHandler.runOnMain {
                old.dismissSafely()
            }
        }
        dialogFragment = d
    }

    fun dismissDialog(){
        setDialogFragment(null)
    }


    /**
     * lastShownTime below belongs to the class rather than an instance, so showing one controller
     * delays every other controller.
     */
    companion object {
        private const val TAG = "Interstitial"
        private const val EXTENSION_TAG = "inner_test"

        // 广告展示状态跟踪（所有实例共享）
        private var lastShownTime = 0L
    }

    abstract fun reloadAd()

    // 供扩展类/子类调用的状态回调方法
    fun onAdFailed(msg: String?) {
        // The reload is requested before the caller's callback sees false.
        reloadAd()
        resultCallback?.invoke(false)
        resultCallback = null
        if(AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(
                activity,
                "ad_error",
                mapOf(
                    "ad_type" to AdType.INTERSTITIAL.getValue(),
                    "ad_provider" to (msg ?: "unknown")
                )
            )
        }

    }

    fun onAdShown(provider: String?) {
        lastShownTime = System.currentTimeMillis()
        val count = AdSdk.interstitialCount
        count.set(count.get() + 1)
        AdManager.adListener?.onShown(provider, AdType.INTERSTITIAL)
        if(AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(
                activity,
                "ad_show",
                mapOf(
                    "ad_type" to AdType.INTERSTITIAL.getValue(),
                    "ad_provider" to (provider ?: "unknown")
                )
            )
        }
    }

    fun onAdClosed(provider: String?) {
        // Also stamped on close, so the cooldown counts from when the ad was dismissed rather than
        // when it appeared.
        lastShownTime = System.currentTimeMillis()
        AdManager.adListener?.onClosed(provider, AdType.INTERSTITIAL)
        // Reward listeners are told the interstitial closed with false as the reward flag.
        AdSdk.rewardEvents.notifyListeners {
            onReward(AdType.INTERSTITIAL, false)
        }
        resultCallback?.invoke(true)
        resultCallback = null
        if(AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(
                activity,
                "ad_ok",
                mapOf(
                    "ad_type" to AdType.INTERSTITIAL.getValue(),
                    "ad_provider" to (provider ?: "unknown")
                )
            )
            // Runs only after ad_ok has been logged, so that event still carries the ad_id default
            // parameter.
            EwEventSDK.getEventPlatform().removeDefaultEventParameters(activity, "ad_id")
        }

        reloadAd()
    }

    fun onAdFilled() {
        AdSdk.adState.tryAddFlag(8L) {
            // Integer seconds since construction. Example: a fill 4500 ms after creation logs 4.
            val timeSec = ((System.currentTimeMillis() - createdTime) / 1000L).toInt()
            if(AdManager.isEnabled) {
                EwEventSDK.getEventPlatform().logEvent(
                    activity,
                    "ad_counting",
                    mapOf(
                        "target_key" to "ad_fill",
                        "ad_type" to AdType.INTERSTITIAL.getValue(),
                        "amount" to timeSec
                    )
                )
            }
            true
         }
        AdSdk.adLoadedEvents.notifyListeners {
            onAdLoaded(AdType.INTERSTITIAL)
        }
        AdManager.adListener?.onLoaded(null, AdType.INTERSTITIAL)
        // Resets the backoff, so the next scheduleRetry waits 4 s again.
        retryCount = 0
    }

    fun recordClick(provider: String?) {
        if(AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(
                activity,
                "ad_click",
                mapOf(
                    "ad_type" to AdType.INTERSTITIAL.getValue(),
                    "ad_provider" to (provider ?: "unknown")
                )
            )
        }
        // The listener is notified whether or not analytics are enabled.
        AdManager.adListener?.onClicked(provider, AdType.INTERSTITIAL)
    }

    fun onAdRevenue(
        adProvider: String,
        revenue: Double,
        adCurrency: String,
        adUnit: String,
        extra: Any?
    ) {
        // adUnit and extra reach only the listener. The analytics event carries the provider,
        // revenue and currency.
        AdManager.adListener?.onRevenue(AdType.INTERSTITIAL, adProvider, revenue, adCurrency, adUnit, extra)
        if(AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(
                activity,
                "ad_revenue",
                mapOf(
                    "ad_type" to AdType.INTERSTITIAL.getValue(),
                    "ad_provider" to adProvider,
                    "revenue" to revenue,
                    "ad_currency" to adCurrency
                )
            )
        }
    }

    init {
        // Placed after the declarations of activity and createdTime, which Kotlin initializes
        // first in declaration order, so both are set when this block reads them.
        AdSdk.adState.tryAddFlag(4L) {
            if(AdManager.isEnabled) {
                EwEventSDK.getEventPlatform().logEvent(
                    activity,
                    "ad_counting",
                    mapOf(
                        "target_key" to "ad_request",
                        "ad_type" to AdType.INTERSTITIAL.getValue(),
                        "amount" to ((createdTime - AdSdk.startTime) / 1000L).toInt()
                    )
                )
            }
            true
        }
    }
}

/*
 * A process-wide ad facade that stores one AdManager and routes interstitial, reward, banner,
 * native and splash requests to it. init must run before anything else: it records the start time,
 * creates the shared flags and five display counters, registers the remote ad switches, and stores
 * and initializes the builder. Calling any other method first touches the lateinit builder and
 * throws. The interstitial and reward paths first read a remote switch that defaults to true, then
 * use the builder's holder, and log through AdLog only when AdLog.instance is non-null. The
 * banner, native and splash paths skip the switch and delegate directly.
 */
package com.ixtafen.ad.base

import android.app.Application
import android.view.Gravity
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.prefs.observe.ObservablePref
import app.prefs.observe.PrefFlags
import com.ixtafen.ad.base.listener.AdLoadedListener
import com.ixtafen.ad.base.listener.RewardListener
import com.ixtafen.ad.base.log.AdLog
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.debugger.item.BoolItem
import com.ixtafen.notifier.Notifier

object AdSdk {
    /**
     * Each of the five counters is built in init from the shared extraKey, a key for its ad type,
     * default 0 and a display label.
     */
    lateinit var bannerCount: ObservablePref<Int>
    lateinit var videoCount: ObservablePref<Int>
    lateinit var interstitialCount: ObservablePref<Int>
    lateinit var splashCount: ObservablePref<Int>
    lateinit var nativeCount: ObservablePref<Int>
    /**
     * Shared flag storage under "adSpState"; SplashAdController calls tryAddFlag on it with bits
     * 0x100 and 0x200.
     */
    lateinit var adState: PrefFlags

    /**
     * Epoch milliseconds at init; SplashAdController subtracts it to report whole seconds from
     * init until a controller is created.
     */
    var startTime: Long = 0
        private set

    @JvmStatic
    val adLoadedEvents = Notifier<AdLoadedListener>()
    val rewardEvents = Notifier<RewardListener>()
    /**
     * Only written here, by the debugger toggle callback set up in init.
     */
    var skipAds = false
    lateinit var builder: AdManager

    @JvmStatic
    fun init(context: Application, builder: AdManager) {
        // Captured first, so the splash request latency is measured from the start of SDK setup.
        startTime = System.currentTimeMillis()
        adState = PrefFlags("adSpState")

        bannerCount = ObservablePref(AdConfigKeys.extraKey, AdConfigKeys.bannerCountKey, 0, "banner展示数", null)
        interstitialCount = ObservablePref(AdConfigKeys.extraKey, AdConfigKeys.interstitialCountKey, 0, "插屏展示数", null)
        splashCount = ObservablePref(AdConfigKeys.extraKey, AdConfigKeys.splashCountKey, 0, "开屏展示数", null)
        nativeCount = ObservablePref(AdConfigKeys.extraKey, AdConfigKeys.nativeCountKey, 0, "原生展示数", null)
        videoCount = ObservablePref(AdConfigKeys.extraKey, AdConfigKeys.videoCountKey, 0, "激励展示数", null)
        // The getters below read these switches with default true, so a switch that was never set
        // leaves that ad type on.
        EwConfigSDK.addParam(AdConfigKeys.bannerSwitchKey, "banner广告开关")
        EwConfigSDK.addParam(AdConfigKeys.interstitialSwitchKey, "插屏广告开关")
        EwConfigSDK.addParam(AdConfigKeys.videoSwitchKey, "激励广告开关")
        EwConfigSDK.addParam(AdConfigKeys.splashSwitchKey, "开屏广告开关")
        EwConfigSDK.addParam(AdConfigKeys.nativeSwitchKey, "原生广告开关")
        EwConfigSDK.addParam(AdConfigKeys.interstitialTimeLimitedKey, "插屏广告时间间隔")
        // Stored before builder.init runs; every later facade call depends on this lateinit field.
        AdSdk.builder = builder
        builder.init(context)
        // 调试面板中的“跳过广告”开关，其状态保存在 skipAds 中
        DebuggerRegistry.findItem("app_ad_platform")?.run {
            // Inserted at index 0 of the "app_ad_platform" entry, only if that entry exists; the
            // callback copies checked into skipAds and returns it.
            add(0, BoolItem("跳过广告", value = false, storageKey = "ad_skip") { _, checked, _ ->
                skipAds = checked
                checked
            })
        }
    }

    /**
     * 获取插屏广告就绪状态
     */
    @JvmStatic
    fun isInterstitialReady(autoLoad: Boolean, scene: String?): Boolean? {
        // The result has three states: the banner's readiness, or null when the remote switch is
        // off or no banner object exists.
        var ready: Boolean? = null
        if (EwConfigSDK.getBooleanParam(AdConfigKeys.interstitialSwitchKey, true)) {
            // Interstitials come from banner objects: a null scene uses builder.banner, while a
            // scene such as "home" uses getBannerByKey("home").
            val banner = builder.run {
                if (scene == null) banner
                else getBannerByKey(scene)
            }
            if (banner != null) {
                ready = banner.checkReady(autoLoad)
            } else if (AdLog.instance != null) {
                AdLog.info("Interstitial", "插屏对象未实例化")
            }
        } else if (AdLog.instance != null) {
            AdLog.info("Interstitial", "在线参数关闭插屏")
        }
        return ready
    }

    /**
     * 展示插屏
     */
    @JvmStatic
    fun showInterstitial(activity: FragmentActivity?,
                         skippable:Boolean,
                         scene: String?,
                         listener: ((Boolean) -> Unit)?
    ): Boolean? {
        var ready:Boolean? = null
        if (EwConfigSDK.getBooleanParam(AdConfigKeys.interstitialSwitchKey, true)) {
            val banner = builder.run {
                if (scene == null) banner
                else getBannerByKey(scene)
            }
            if (banner != null) {
                // When this method returns null, the code here never invokes listener, so a caller
                // that waits on it must also handle the null result.
                ready = banner.showInterstitial(activity, skippable, listener)
            } else if (AdLog.instance != null) {
                AdLog.info("Interstitial", "插屏对象未实例化")
            }
        } else if (AdLog.instance != null) {
            AdLog.info("Interstitial", "在线参数关闭插屏")
        }
        return ready
    }

    /**
     * 获取激励广告就绪状态
     */
    @JvmStatic
    fun isRewardReady(): Boolean? {
        // Returns null when the video switch is off or rewardHolderPublic is null; otherwise it
        // returns isAvailable().
        var ready:Boolean? = null
        if (EwConfigSDK.getBooleanParam(AdConfigKeys.videoSwitchKey, true)) {
            val video = builder.rewardHolderPublic
            if (video != null) {
                ready = video.isAvailable()
                if (AdLog.instance != null) AdLog.info("RewardVideo", "激励${if (ready!!) "已" else "未"}准备")
            } else if (AdLog.instance != null) {
                AdLog.info("RewardVideo", "激励对象未实例化")
            }
        } else if (AdLog.instance != null) {
            AdLog.info("RewardVideo", "在线参数关闭激励")
        }
        return ready
    }

    /**
     * 展示激励广告
     */
    @JvmStatic
    fun showRewardVideo(listener: ((Boolean) -> Unit)? = null) {
        if (EwConfigSDK.getBooleanParam(AdConfigKeys.videoSwitchKey, true)) {
            val video = builder.rewardHolderPublic
            if (video != null) {
                if (AdLog.instance != null) AdLog.info("RewardVideo", "展示激励")
                video.show(listener)
            } else if (AdLog.instance != null) {
                AdLog.info("RewardVideo", "激励对象未实例化")
            }
        } else if (AdLog.instance != null) {
            AdLog.info("RewardVideo", "在线参数关闭激励")
        }
    }

    /**
     * 展示原生广告
     */
    @JvmStatic
    fun showNativeAd(container: ViewGroup, adViewLayoutRes: Int) {
        // Native ads reuse builder.showBanner and pass a layout resource as its Int argument.
        builder.showBanner(container, adViewLayoutRes)
    }

    @JvmStatic
    fun showBanner(container: ViewGroup) {
        // Passes Gravity.BOTTOM through the same (ViewGroup, Int) call that showNativeAd uses for
        // a layout resource.
        builder.showBanner(container, Gravity.BOTTOM)
    }

    @JvmStatic
    fun showSplash(activity: FragmentActivity) {
        // A splash is requested by passing the activity to builder.onActivityReady.
        builder.onActivityReady(activity)
    }
}

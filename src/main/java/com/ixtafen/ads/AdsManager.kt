/*
 * Singleton that builds ad loaders from config ids and sends show, hide and availability requests
 * to them. init wraps the listener registry in optional Firebase revenue trackers and then in
 * Adjust, sets up Amazon bidding, and creates a loader for each id that has a value. ready becomes
 * true only at the end of init. Before that, hasAd answers false and banner requests are parked in
 * bannerShowPending for refreshAds to replay.
 */
package com.ixtafen.ads

import android.app.Activity
import android.content.res.Resources
import android.text.TextUtils
import android.view.Gravity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.AdsComponent
import com.ixtafen.sdkx.WrapAdListener
import com.google.firebase.analytics.FirebaseAnalytics
import net.pubnative.lite.sdk.HyBid

internal object AdsManager : AdsComponent {
    /**
     * A loader stays null when its config id has no value, and every use goes through a safe call,
     * so a missing unit does nothing.
     */
    private var videoAd: MaxRewardedVideoAd? = null
    private var interstitialAd: InterstitialAdLoader? = null
    private var bannerAd: BannerAdLoader? = null
    private var hotInterstitialAd: InterstitialAdLoader? = null
    private var splashAd: SplashAdLoader? = null
    @Volatile
    private var initialized = false
    @Volatile
    private var ready = false
    @Volatile
    private var bannerShowPending = false
    /**
     * Starts as 56 dp in pixels using the system density, e.g. 56 × 2.75 = 154; init overwrites it
     * with the adaptive banner height.
     */
    override var bannerHeight: Int = (56f * Resources.getSystem().displayMetrics.density).toInt()
        private set
    @Volatile
    private var bannerGravity = Gravity.BOTTOM
    /**
     * showSplash goes on only while this is false; a forced call clears it.
     */
    private var splashEnabled = true
    private val listeners = AdListenerRegistry()

    /**
     * Starts loading every created loader, then performs at most one deferred banner show at the
     * saved gravity.
     */
    private fun refreshAds() {
        videoAd?.loadAd()
        interstitialAd?.loadAd()
        bannerAd?.loadAd()
        if (bannerShowPending) {
            bannerShowPending = false
            bannerAd?.showAt(bannerGravity)
        }
    }

    fun init(activity: Activity) {
        if (initialized) return
        initialized = true
        safeRun {
            HyBid.setVideoInterstitialSkipOffset(5)
            HyBid.setHtmlInterstitialSkipOffset(5)
        }
        // The adaptive height is in dp, so it is scaled by density; a 50 dp height at density 3
        // gives 150 px.
        bannerHeight = (activity.resources.displayMetrics.density * MaxAdFormat.BANNER.getAdaptiveSize(activity).height).toInt()

        // Firebase is optional; only track revenue through it when the class is present
        var hasFirebase = false
        safeRun { hasFirebase = FirebaseAnalytics::class.java.name.isNotEmpty() }
        // The innermost link fans events out to the registered listeners, and each wrapper built
        // below encloses the one before it.
        var listener: WrapAdListener = AdListenerDispatcher(listeners)
        if (hasFirebase) {
            val configs = listOf(
                Triple("total", "Total_Ads_Revenue_01", 0.1f),
                Triple("total001", "Total_Ads_Revenue_001", 0.01f),
                Triple("total005", "Total_Ads_Revenue_005", 0.05f),
                Triple("total02", "Total_Ads_Revenue_02", 0.2f),
                Triple("total03", "Total_Ads_Revenue_03", 0.3f),
                Triple("total05", "Total_Ads_Revenue_05", 0.5f)
            )
            val analytics = FirebaseAnalytics.getInstance(activity)
            // The six RevenueTrackingListener layers are stacked in list order, so the 0.5f entry
            // ends up outermost among them.
            for (config in configs) {
                listener = RevenueTrackingListener(
                    listener,
                    activity,
                    analytics,
                    config.first,
                    config.second,
                    config.third
                )
            }
            listener = FirebaseAdRevenueListener(listener, analytics)
        }

        // This outermost wrapper is handed to every loader, and it calls super before reporting to
        // Adjust.
        val adjustListener = AdjustRevenueListener(listener)

        // 初始化
        // Amazon
        val amazonAppId = "sdkX_amazon_appId".configValue.takeIf { it.hasValue() }
        var amazonBannerId = "sdkX_amazon_bannerId".configValue.takeIf { it.hasValue() }
        val amazonBannerId2 = "sdkX_amazon_bannerId2".configValue.takeIf { it.hasValue() }
        var isAmazonTablet = false
        // Amazon is set up only when both the app id and the phone banner id have values.
        if (amazonAppId != null && amazonBannerId != null) {
            // The first block, when tryRun invokes it, clears amazonBannerId, so BannerAdLoader
            // then receives null for the Amazon slot.
            tryRun({
                amazonBannerId = null
            }) {
                if (isEnableTesting) {
                    AdRegistration.enableTesting(true)
                    AdRegistration.enableLogging(true)
                }
                AdRegistration.getInstance(amazonAppId, activity)
                // 设置聚合平台为 AppLovin MAX
                AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.MAX))
                AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                // On tablets with a second id, that id replaces the phone one, and isAmazonTablet
                // is passed on to BannerAdLoader.
                if (AppLovinSdkUtils.isTablet(activity) && !TextUtils.isEmpty(amazonBannerId2)) {
                    amazonBannerId = amazonBannerId2
                    isAmazonTablet = true
                }
            }
        }

        // AppLovin
        "sdkX_videoId".configValue.takeIf { it.hasValue() }?.let {
            videoAd = MaxRewardedVideoAd(activity, it, adjustListener)
        }
        "sdkX_interstitialId".configValue.takeIf { it.hasValue() }?.let {
            interstitialAd = InterstitialAdLoader(activity, it, adjustListener)
        }
        "sdkX_bannerId".configValue.takeIf { it.hasValue() }?.let {
            bannerAd =
                BannerAdLoader(activity, it, amazonBannerId, isAmazonTablet, adjustListener)
        }
        "sdkX_hotInterstitialId".configValue.takeIf { it.hasValue() }?.let {
            ProcessLifecycleOwner.get().lifecycle.addObserver(HotSplashLifecycleObserver())
            hotInterstitialAd = InterstitialAdLoader(activity, it, adjustListener)
        }

        // AdMob
        "sdkX_admob_splashId".configValue.takeIf { it.hasValue() }?.let {
            // The splash loader starts loading right away, while the other formats load later in
            // refreshAds.
            splashAd = SplashAdLoader(activity, it, adjustListener).apply { loadAd() }
        }

        // refreshAds is posted to the main thread, and ready is set right after posting, possibly
        // before the loads start.
        ContextCompat.getMainExecutor(activity).execute {
            refreshAds()
        }
        ready = true
    }

    fun loadHotInterstitial() {
        hotInterstitialAd?.loadAd()
    }

    @Suppress("unused")
    fun setSplashEnabled(enabled: Boolean) {
        this.splashEnabled = enabled
    }

    fun showHotInterstitial() {
        hotInterstitialAd?.show()
    }

    /**
     * With force=true, splashEnabled is cleared, then the ad shows if ready or delayShow(3000) is
     * called. Without force, it shows only when splashEnabled is already false and the ad is
     * ready.
     */
    fun showSplash(force: Boolean = false) {
        val ad = splashAd?:return
        if (force) {
            this.splashEnabled = false
        }
        if (splashEnabled) return
        if (ad.isAdReady()) {
            ad.show()
        } else if (force) {
            ad.delayShow(3000)
        }
    }

    override fun hasAd(type: AdType): Boolean {
        if (!ready) return false
        return when (type) {
            AdType.VIDEO -> videoAd?.isAdReady() ?: false
            AdType.INTERSTITIAL -> interstitialAd?.isAdReady() ?: false
            AdType.BANNER -> bannerAd?.isAdReady() ?: false
            AdType.SPLASH -> splashAd?.isAdReady() ?: false
            else -> false
        }
    }

    override fun hideBanner() {
        if (ready) {
            bannerAd?.hide()
        }
        bannerShowPending = false
    }

    override fun setAdListener(adListener: AdListener) {
        listeners.register(adListener)
    }

    override fun showAd(type: AdType, callback: ((AdResult) -> Unit)?) {
        // Before ready, only banner requests are kept, as a pending show; other types return
        // without invoking the callback.
        if (ready) {
            val ad: BaseAdLoader? = when (type) {
                AdType.VIDEO -> videoAd
                AdType.INTERSTITIAL -> interstitialAd
                AdType.BANNER -> bannerAd
                AdType.SPLASH -> splashAd
                else -> null
            }
            if (ad != null) {
                ad.show(callback)
            } else {
                callback?.invoke(AdResult.FAIL)
            }
        } else if (type == AdType.BANNER) {
            bannerShowPending = true
        }
    }

    override fun showBanner(gravity: Int) {
        // Gravity is saved first so a deferred show uses the latest value.
        bannerGravity = gravity
        if (ready) {
            bannerAd?.showAt(gravity)
        } else {
            bannerShowPending = true
        }
    }

    override fun showDebugger(activity: Activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }
}

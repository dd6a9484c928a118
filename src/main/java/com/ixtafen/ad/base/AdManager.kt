/*
 * Coordinates banner display for an ad provider. Subclasses supply init, height measurement and
 * the canShowBanner check. This base class holds a showBanner request until onActivityReady
 * succeeds, then forwards it to bannerView. Global settings live in the companion object, and the
 * Builder writes to it, so a no-ad checker or debug flag set on any builder applies to every
 * manager and to the placement classes that read them.
 */
package com.ixtafen.ad.base

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.ixtafen.ad.base.listener.AdListener2
import com.ixtafen.ad.base.log.AdLog
import ui.dialog.ManagedDialogFragment

typealias AdDialogFactory = (Context) -> Dialog?
typealias RewardDialogFactory = (Context) -> ManagedDialogFragment?
typealias NoAdUserChecker = () -> Boolean

abstract class AdManager {
    protected var adEventListener: SplashAdController? = null
    /**
     * Anyone can read this, but only subclasses can assign it.
     */
    var banner: InterstitialAdController? = null
        protected set
    protected var bannerView: BannerAd? = null
    protected val bannerMap: HashMap<String, InterstitialAdController> = HashMap()
    protected var rewardHolder: VideoAdBase? = null
    val rewardHolderPublic: VideoAdBase?
        get() = rewardHolder

    /**
     * Becomes true on the first onActivityReady call whose canShowBanner check passes, and nothing
     * here resets it, so later showBanner calls go straight to bannerView.
     */
    private var ready = false
    private var pendingBannerContainer: ViewGroup? = null
    private var bannerPosition = Gravity.BOTTOM
    private var onReady: (() -> Unit)? = null

    abstract fun init(app: Application)
    abstract fun measureBannerHeight(context: Context?): Int
    protected abstract fun canShowBanner(activity: FragmentActivity): Boolean

    fun getBannerByKey(key: String): InterstitialAdController? {
        return bannerMap[key]
    }

    fun hideBanner(container: ViewGroup) {
        bannerView?.hideBanner(container)
    }

    fun onActivityReady(activity: FragmentActivity) {
        if (!canShowBanner(activity)) {
            return
        }
        ready = true
        // Only the latest pending request is replayed, because each showBanner call before
        // readiness overwrites the stored container and position. The slot is cleared even when
        // bannerView is still null, so that request is dropped.
        pendingBannerContainer?.let { container ->
            bannerView?.showBanner(container, bannerPosition)
            pendingBannerContainer = null
        }
        onReady?.invoke()
    }

    fun showBanner(container: ViewGroup, position: Int) {
        if (ready) {
            bannerView?.showBanner(container, position)
        } else {
            if (AdLog.instance != null) {
                AdLog.info("Banner", "等待广告sdk完成初始化")
            }
            // Until onActivityReady passes, the request is only stored, and a null bannerView is
            // logged in both branches.
            pendingBannerContainer = container
            bannerPosition = position
        }
        if (bannerView == null && AdLog.instance != null) {
            AdLog.info("Banner", "Banner对象未实例化")
        }
    }

    companion object AdManagerCompanion {
        var adListener: AdListener2? = null

        var dialogFactory: AdDialogFactory? = null

        var rewardFactory: RewardDialogFactory? = null

        /**
         * Defaults to a checker that treats every user as eligible for ads.
         */
        var noAdUser: NoAdUserChecker = { false }

        var isEnabled: Boolean = false
    }

    abstract class Builder {
        fun setNoAdUserCheck(checker: NoAdUserChecker): Builder {
            noAdUser = checker
            return this
        }

        fun enableDebug(): Builder {
            isEnabled = true
            return this
        }

        abstract fun build(): AdManager
    }
}

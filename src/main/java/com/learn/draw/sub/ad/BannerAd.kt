/*
 * Forwards hiding a container's banner, or showing a bottom-gravity native ad in it, to AdSdk.
 */
package com.learn.draw.sub.ad

import android.view.Gravity
import android.view.ViewGroup
import com.ixtafen.ad.base.AdSdk

object BannerAd {

    fun hideBanner(container: ViewGroup) {
        AdSdk.builder.hideBanner(container)
    }

    fun showBottomBanner(container: ViewGroup) {
        AdSdk.showNativeAd(container, Gravity.BOTTOM)
    }
}

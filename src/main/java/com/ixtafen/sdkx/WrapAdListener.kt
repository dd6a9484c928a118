package com.ixtafen.sdkx

/**
 * A class that implements [AdListener] interface and delegates all its calls to another
 * [AdListener] (`adListener` parameter of the constructor). It allows a subclasses of [WrapAdListener] to override any method of
 * [AdListener] interface without having to override
 * all of them.
 */
open class WrapAdListener(private var adListener: AdListener): AdListener {
    /**
     * Every callback forwards unchanged to the wrapped listener. An override that skips super
     * stops that event from reaching it, so call super unless the event should be consumed here.
     */
    override fun onAdClicked(ad: Ad) {
        adListener.onAdClicked(ad)
    }

    override fun onAdClosed(ad: Ad) {
        adListener.onAdClosed(ad)
    }

    override fun onAdFailedToLoad(ad: Ad, e: Exception) {
        adListener.onAdFailedToLoad(ad, e)
    }

    override fun onAdFailedToShow(ad: Ad, e: Exception) {
        adListener.onAdFailedToShow(ad, e)
    }

    override fun onAdLoaded(ad: Ad) {
        adListener.onAdLoaded(ad)
    }

    /**
     * Fired when ad has generated revenue.
     */
    override fun onAdRevenue(ad: Ad) {
        adListener.onAdRevenue(ad)
    }

    override fun onAdRewarded(ad: Ad) {
        adListener.onAdRewarded(ad)
    }

    override fun onAdShown(ad: Ad) {
        adListener.onAdShown(ad)
    }
}

package com.ixtafen.ad.base.listener

import com.ixtafen.ad.base.AdType

/**
 * VideoAdBase fires onAdLoaded through adLoadedEvents whenever a video fills.
 */
fun interface AdLoadedListener {
    /** 广告加载完成 */
    fun onAdLoaded(type: AdType)
}

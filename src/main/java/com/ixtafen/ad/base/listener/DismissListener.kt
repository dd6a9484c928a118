package com.ixtafen.ad.base.listener

import com.ixtafen.ad.base.AdType

/**
 * VideoAdBase fires onDismissed through splashEvents whenever a video fills.
 */
fun interface DismissListener {
    /** 广告加载完成 */
    fun onDismissed(type: AdType)
}

package com.ixtafen.sdkx

import androidx.annotation.LayoutRes

/**
 * 原生广告参数。
 *
 * @param alignBottom 是否对齐屏幕底部。
 * @param marginVertical 底部或者顶部间距。
 * @param layoutId 自定义的布局，为0时表示未指定。
 */
data class NativeAdParams(
    val alignBottom: Boolean,
    val marginVertical: Int,
    @LayoutRes val layoutId: Int = 0
)

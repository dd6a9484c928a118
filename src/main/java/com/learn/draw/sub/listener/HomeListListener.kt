package com.learn.draw.sub.listener

import android.view.View

/**
 * 首页列表监听器
 */
interface HomeListListener {

    /**
     * Called with the banner's running scroll offset.
     */
    fun onBannerScrolled(offset: Int)

    fun onMoreSubjectsClick()

    /**
     * The tapped featured picture's position arrives as a raw Int; no range is set for it.
     */
    fun onChosenPicClick(position: Int)

    /**
     * @param touchView 被点击的view
     */
    fun onSubjectClick(
        index: Int,
        isBanner: Boolean,
        touchView: View,
        left: Int,
        top: Int,
        width: Int,
        height: Int
    )
}

/*
 * Drives a slide animation: each frame scales the stored offsets by the animated fraction. The
 * setters must run before the animation starts, or both offsets stay 0 and nothing moves.
 */
package com.learn.draw.sub.activity

import android.animation.ValueAnimator
import android.view.View

/**
 * 滑动动画更新：上方两个视图上移，下方视图及可见的阴影、颜色列表下移
 */
class OffsetUpdateListener(private val firstView: View, private val secondView: View, private val thirdView: View, private val activity: DrawActivity) : ValueAnimator.AnimatorUpdateListener {
    private var downOffset = 0
    private var upOffset = 0
    fun setDownOffset(offset: Int) {
        downOffset = offset
    }

    fun setUpOffset(offset: Int) {
        upOffset = offset
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Float values, or this cast throws.
        val v = animation.animatedValue as Float
        // For example, with v = 0.5, upOffset 200 and downOffset 300, the top two views sit at
        // -100 and the lower views at 150.
        val value = -upOffset * v
        firstView.translationY = value
        secondView.translationY = value
        val value1 = downOffset * v
        thirdView.translationY = value1
        // The shadow and color list follow only while visible, so hidden ones keep their old
        // offset.
        activity.bottomShadow?.takeIf { it.visibility == View.VISIBLE }?.run { translationY = value1 }
        activity.colorRecycler?.takeIf { it.visibility == View.VISIBLE }?.run { translationY = value1 }
    }
}

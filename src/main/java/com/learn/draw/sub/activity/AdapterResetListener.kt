/*
 * When a panel animation ends and no replacement adapter was given, empties and hides the
 * DrawActivity color list and shows the bottom shadow. If the list held the chartlet adapter, its
 * first item decoration is removed first.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.learn.draw.sub.widget.EmptyAnimatorListener

/**
 * 动画结束后，若没有新的适配器，清空颜色列表并显示底部阴影
 */
class AdapterResetListener(private val adapter: RecyclerView.Adapter<*>?, private val activity: DrawActivity) : EmptyAnimatorListener() {
    override fun onAnimationEnd(animation: Animator) {
        if (adapter == null) {
            // The decoration at index 0 is removed only when the chartlet adapter is attached and
            // at least one decoration exists, so an empty list is never indexed.
            if (activity.colorRecycler?.adapter == activity.chartletAdapter && (activity.colorRecycler?.itemDecorationCount ?: 0) > 0) {
                activity.colorRecycler?.removeItemDecorationAt(0)
            }
            activity.colorRecycler?.adapter = null
            activity.colorRecycler?.visibility = View.GONE
            activity.bottomShadow?.visibility = View.VISIBLE
        }
    }

}

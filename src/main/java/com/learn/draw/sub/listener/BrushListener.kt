package com.learn.draw.sub.listener

import android.view.View

/**
 * 笔刷监听器
 */
interface BrushListener {

    /**
     * Called with the id of the newly chosen brush.
     */
    fun onBrushChanged(brushId: Int)

    fun onMoreSubjectsClick()

    /**
     * Progress arrives as a raw Int; this interface sets no range for it.
     */
    fun onProgress(progress: Int)

    /**
     * @param touchView 被点击的view
     */
    fun onTouchDown(
        pointerType: Int,
        hasActiveQuickTool: Boolean,
        touchView: View,
        relativeX: Int,
        relativeY: Int,
        pointerIndex: Int,
        action: Int
    )
}

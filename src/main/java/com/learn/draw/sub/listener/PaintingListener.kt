package com.learn.draw.sub.listener

/**
 * Painting callbacks; onBusyChanged carries whether the view is busy with its touch closed.
 */
interface PaintingListener {
    fun onGuideStepShown()

    fun onStepCommitted()

    fun onGuideFinished()

    fun onStickersChanged()

    fun onStickerMissed()

    fun onGuidedStrokeDone()

    fun onBusyChanged(busy: Boolean)
}

package com.learn.draw.sub.listener

/**
 * Playback lifecycle callbacks; onVisibilityChanged carries the new visible state.
 */
interface PlaybackListener {
    fun onEnd()

    fun onLoad()

    fun onTick()

    fun onSave()

    fun onCancel()

    fun onZoom()

    fun onVisibilityChanged(visible: Boolean)
}

package com.learn.draw.sub.listener

/**
 * Layer callbacks; onLayerDeleted receives the index of the removed layer.
 */
interface LayerListener {
    fun onLayerDeleted(index: Int)

    fun onLayerFinished()

    fun onEnabledChanged(isEnabled: Boolean)
}

package com.learn.draw.sub.listener

/**
 * Width and opacity arrive as raw Ints; no range is enforced here.
 */
interface OpacityListener {
    fun onWidthChanged(width: Int)

    fun onOpacityChanged(opacity: Int)
}

package com.learn.draw.sub.listener

/**
 * Canvas touch callbacks; onColorPicked receives the color the eyedropper picked.
 */
interface CanvasTouchListener {
    fun onColorPicked(color: Int)

    fun onPinchStart()

    fun onTouchActive(active: Boolean)
}

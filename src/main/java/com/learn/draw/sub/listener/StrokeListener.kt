package com.learn.draw.sub.listener

/**
 * Stroke callbacks with no arguments: the first touch and the end of a stroke.
 */
interface StrokeListener {
    fun onStrokeEnd()

    fun onFirstTouch()
}

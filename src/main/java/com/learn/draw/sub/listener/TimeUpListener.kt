/*
 * Single-method callback interface; implementers react in onTimeUp, which takes no arguments.
 */
package com.learn.draw.sub.listener

interface TimeUpListener {
    fun onTimeUp()
}

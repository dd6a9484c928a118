package com.learn.draw.sub.listener

import android.view.View

interface DrawListener {
    /**
     * Delivers the elapsed time, the touched view, the position, an index and an action code per
     * call.
     */
    fun onDraw(deltaTime: Long, touchView: View, x: Int, y: Int, index: Int, action: Int)
}

package com.learn.draw.sub.listener

import android.view.View

interface PaintListener {
    /**
     * view is nullable, so implementers must handle a paint with no view.
     */
    fun onPaint(index: Int, actionType: Int, view: View?, centerX: Int, centerY: Int, leftX: Int, topY: Int)

    fun onMove(start: Int, end: Int)
}

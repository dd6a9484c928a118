package com.learn.draw.sub.config

import android.view.MotionEvent
import android.view.View

object TouchHitTester {
    private const val gameName = "tic_tac_toe"

    fun isTouchInside(view: View, ev: MotionEvent): Boolean {
        val screenCoords = IntArray(2)
        view.getLocationOnScreen(screenCoords)
        val visibleLeft = screenCoords[0]
        val visibleTop = screenCoords[1]
        val left = visibleLeft
        val right = visibleLeft + view.width * view.scaleX
        val top = visibleTop
        val bottom = visibleTop + view.height * view.scaleY
        // Edges are exclusive; width and height are scaled by scaleX and scaleY from the on-screen
        // origin.
        return ev.rawX > left && ev.rawX < right && ev.rawY > top && ev.rawY < bottom
    }
}

/*
 * Tests whether a touch's raw screen point lies strictly inside a view's on-screen box, sized by
 * width and height times scale, so points on the edge count as outside.
 */
package com.learn.draw.sub.config

import android.view.MotionEvent
import android.view.View

object TouchHitTester {
    fun isTouchInside(view: View, ev: MotionEvent): Boolean {
        val screenCoords = IntArray(2)
        view.getLocationOnScreen(screenCoords)
        val visibleLeft = screenCoords[0]
        val visibleTop = screenCoords[1]
        val right = visibleLeft + view.width * view.scaleX
        val bottom = visibleTop + view.height * view.scaleY
        return ev.rawX > visibleLeft && ev.rawX < right && ev.rawY > visibleTop && ev.rawY < bottom
    }
}

/*
 * Thin 1dp line brush with spacing 1, whose minimum point distance shrinks as the item scale
 * grows.
 */
package com.learn.draw.sub.brush

import android.content.Context
import com.learn.draw.sub.data.Action
import com.my.fast.scan.R

class LineBrush2(context: Context) : BaseBrush<Action>(context) {

    private val strokeWidth = context.resources.getDimensionPixelSize(R.dimen.dimen_1dp).toFloat()

    override fun createAction(): Action = Action(LineBrush2::class.java.name)

    override fun isDotDrawn(): Boolean = false

    override fun getDrawSpacing(): Float = 1f

    override fun getRadius(): Float = strokeWidth

    override fun getMinPointDistance(): Float {
        return lineWidth
    }

    override fun setItemScale(scale: Float) {
        super.setItemScale(scale)
        // Example: scale 4 gives a minimum point distance of 5, and scale 0.5 gives 40.
        lineWidth = 20f / scale
    }

    private  var lineWidth = 20f
}

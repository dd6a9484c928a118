/*
 * Thin line brush that overrides only the action tag, the radius and the draw spacing; all drawing
 * comes from BaseBrush.
 */
package com.learn.draw.sub.brush

import android.content.Context
import com.learn.draw.sub.data.Action
import com.my.fast.scan.R

/**
 * 单色纯线条（半径固定为 1dp）。
 *
 * [isDotDrawn] 返回 false；
 * [getDrawSpacing] 返回 1f（密集点填充充当连续线）。
 */
class LineBrush(context: Context) : BaseBrush<Action>(context) {

    /**
     * getDimensionPixelSize rounds to whole pixels, so the radius is an integer value held as a
     * Float.
     */
    private val strokeWidth = context.resources.getDimensionPixelSize(R.dimen.dimen_1dp).toFloat()

    override fun createAction(): Action = Action(LineBrush::class.java.name)

    override fun isDotDrawn(): Boolean = false

    override fun getDrawSpacing(): Float = 1f

    override fun getRadius(): Float = strokeWidth
}

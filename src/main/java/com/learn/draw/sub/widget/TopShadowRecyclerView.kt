/*
 * Draws a short gradient shadow across the top edge of the list, over the items, whenever
 * hasShadow is true. The gradient fades from a translucent grey at the top to fully transparent at
 * shadowHeight.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.my.fast.scan.R

open class TopShadowRecyclerView : RecyclerView {

    protected val shadowPaint = Paint()
    protected val shadowRect: Rect = Rect()
    protected val shadowHeight: Int = resources.getDimensionPixelSize(R.dimen.dimen_8dp)
    var hasShadow: Boolean = true

    constructor(context: Context) : super(context) {
        shadowPaint.shader = LinearGradient(0.0f, 0.0f, 0.0f, shadowHeight.toFloat(), Color.argb(34, 51, 51, 51), 0, Shader.TileMode.MIRROR)
        // Makes sure draw is called for this ViewGroup, so the shadow gets painted.
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        shadowPaint.shader = LinearGradient(0.0f, 0.0f, 0.0f, shadowHeight.toFloat(), Color.argb(34, 51, 51, 51), 0, Shader.TileMode.MIRROR)
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        shadowPaint.shader = LinearGradient(0.0f, 0.0f, 0.0f, shadowHeight.toFloat(), Color.argb(34, 51, 51, 51), 0, Shader.TileMode.MIRROR)
        setWillNotDraw(false)
    }

    override fun draw(canvas: Canvas) {
        // The shadow is drawn after super.draw, so it lies above the children and decorations. A
        // change to hasShadow shows on the next redraw.
        super.draw(canvas)
        if (hasShadow) {
            shadowRect.set(0, 0, canvas?.width ?: 0, shadowHeight)
            canvas?.drawRect(shadowRect, shadowPaint)
        }
    }
}

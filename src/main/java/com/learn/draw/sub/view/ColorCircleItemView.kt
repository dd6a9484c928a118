/*
 * Draws a round color swatch: a white disc, then either a five-stop vertical gradient disc with a
 * faint dark rim or a solid color disc edged by a darker shade of the same color, and, when the
 * view is selected, a small grey-and-white dot in the middle. setColor and setColorful switch
 * between the two modes and request a redraw, and onDraw reads the shared paint and flags on each
 * pass. The paint is reused for every shape, so each branch sets its color, shader and style right
 * before it draws.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

import com.my.fast.scan.R

class ColorCircleItemView(context: Context) : View(context) {
    private val strokeWidth = resources.getDimensionPixelSize(R.dimen.dimen_2dp)
    private var color = Color.BLACK
    private val paint = Paint()
    private val selectedRadius = resources.getDimensionPixelSize(R.dimen.dimen_6dp).toFloat()
    /**
     * True after setColorful and false after setColor; it chooses which of the two disc styles
     * onDraw paints.
     */
    private var colorful = false

    init {
        paint.style = Paint.Style.FILL
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas?) {
        // The outer radius is half the canvas width, so with a 48 px canvas and a 2 px stroke the
        // white disc has radius 24 and the colored disc 22.
        val x = (canvas?.width ?: 0) / 2f
        val y = (canvas?.height ?: 0) / 2f
        paint.color = Color.WHITE
        canvas?.drawCircle(x, y, x, paint)

        if (colorful) {
            val tempRadius = x - strokeWidth
            val colors = intArrayOf(
                -850312, -40123, -11775, -8853760, -13525533
            )
            // The gradient runs from the top edge of the inner disc to its bottom edge, so the
            // five stops are spread evenly across the disc's diameter.
            val gradient: Shader = LinearGradient(
                x,
                strokeWidth.toFloat(),
                x,
                strokeWidth + tempRadius * 2,
                colors,
                floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
                Shader.TileMode.REPEAT
            )
            paint.setShader(gradient)
            canvas?.drawCircle(x, y, tempRadius, paint)
            // The shader is cleared before the rim is drawn so the rim uses the plain color; style
            // and stroke width are restored afterwards so the selected dot is filled.
            paint.setShader(null)
            paint.style = Paint.Style.STROKE
            paint.setStrokeWidth(strokeWidth.toFloat())
            // 20 * 255 / 100 gives alpha 51, about a fifth of full black.
            paint.setColor(Color.argb(20 * 255 / 100, 0, 0, 0))
            // The ring's center line sits half a stroke inside the disc edge, so the whole rim
            // stays inside the gradient disc.
            canvas?.drawCircle(x, y, tempRadius - strokeWidth / 2, paint)
            paint.style = Paint.Style.FILL
            paint.setStrokeWidth(0f)
        } else {
            var tempRadius = x - strokeWidth
            // Each channel is scaled to 80 percent in integer math, so a red of 200 becomes 160;
            // the darker disc is then covered by a full-color disc one stroke smaller, leaving a
            // one-stroke dark edge.
            paint.color = Color.argb(
                255, Color.red(color) * 8 / 10, Color.green(
                    color
                ) * 8 / 10, Color.blue(color) * 8 / 10
            )
            canvas?.drawCircle(x, y, tempRadius, paint)
            tempRadius -= strokeWidth
            paint.color = color
            canvas?.drawCircle(x, y, tempRadius, paint)
        }
        // isSelected is the standard View flag, so this dot follows setSelected without any extra
        // state here.
        if (this.isSelected) {
            var tempRadius = selectedRadius
            paint.color = -2697514
            canvas?.drawCircle(x, y, tempRadius, paint)
            tempRadius -= strokeWidth
            paint.color = Color.WHITE
            canvas?.drawCircle(x, y, tempRadius, paint)
        }
    }

    fun setColor(color: Int) {
        colorful = false
        this.color = color
        postInvalidate()
    }

    fun setColorful() {
        colorful = true
        postInvalidate()
    }
}

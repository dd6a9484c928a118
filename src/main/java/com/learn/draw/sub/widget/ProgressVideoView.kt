/*
 * Draws a circular progress ring behind the image. It paints a white disc, then a blue wedge swept
 * by currentProgress, then a smaller white disc that leaves only a ring of ringWidth visible.
 * Finally the ImageView content is drawn on top through super.onDraw. setProgress stores the value
 * and redraws.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView
import com.my.fast.scan.R

class ProgressVideoView : ImageView {

    private var currentProgress = 0
    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val ringWidth = resources.getDimensionPixelSize(R.dimen.dimen_4dp)
    private val arcBounds = RectF()

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        canvas
            ?.let {
                paint.color = Color.WHITE
                it.drawCircle(it.width / 2.0f, it.height / 2.0f, it.width / 2.0f, paint)

                // Progress runs from 0 to 1000 for a full circle
                paint.color = Color.argb(255, 17, 154, 255)
                arcBounds.set(0f, 0f, it.width.toFloat(), it.height.toFloat())
                // A start angle of 270 degrees puts the wedge's start at the top, and it sweeps
                // clockwise. Progress 500 gives 180 degrees, half the ring.
                it.drawArc(arcBounds, 270f, currentProgress * 0.36f, true, paint)

                paint.color = Color.WHITE
                it.drawCircle(it.width / 2.0f, it.height / 2.0f, it.width / 2.0f - ringWidth, paint)
            }

        super.onDraw(canvas)
    }

    fun setProgress(progress: Int) {
        this.currentProgress = progress
        invalidate()
    }
}

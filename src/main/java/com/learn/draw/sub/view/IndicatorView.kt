/*
 * Shows a circular color indicator with a soft shadow. At construction it draws a white ring with
 * a drop shadow into a bitmap once, sizes the view to that bitmap, and on each draw paints the
 * bitmap and then a thinner ring in the current color at the same radius, so a white border shows
 * on both sides. setIndicator sets the ring color and moves the view with translation so its
 * center sits on the given point.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

import com.my.fast.scan.R

class IndicatorView(context: Context) : View(context) {
    private var radius = 0f
    /**
     * Shadow blur radius in pixels; the bitmap is padded by this much on each side so the blur is
     * not clipped.
     */
    private val shadowRadius = 11
    private val shadowBitmap: Bitmap
    private val ringPaint: Paint
    private var color: Int = Color.WHITE

    init {
        val size = resources.getDimensionPixelSize(R.dimen.dimen_64dp)
        // If dimen_64dp is 128 px, the bitmap is (128 + 11) * 2 = 278 px square.
        val bitmapSize = (size + shadowRadius) * 2
        val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
        shadowBitmap = bitmap

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        this.setLayerType(LAYER_TYPE_SOFTWARE, paint)
        paint.setShadowLayer(
            shadowRadius.toFloat(),
            0f,
            2f,
            Color.argb(40, 0, 0, 0)
        )
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.dimen_20dp).toFloat())

        val canvas = Canvas(shadowBitmap)
        // Keeps the stroke's outer edge at size from the center: with a 40 px stroke the
        // center-line radius is 128 - 20 = 108.
        radius = size - (paint.strokeWidth / 2)
        canvas.drawCircle(
            bitmapSize / 2f,
            bitmapSize / 2f,
            radius,
            paint
        )
        this.setLayerType(LAYER_TYPE_HARDWARE, paint)

        ringPaint = Paint()
        ringPaint.isAntiAlias = true
        ringPaint.style = Paint.Style.STROKE
        // Four dp narrower than the white stroke, so with 40 px and 8 px the colored ring is 32 px
        // and 4 px of white stays visible on each side.
        ringPaint.strokeWidth = (paint.strokeWidth
                - resources.getDimensionPixelSize(R.dimen.dimen_4dp))
    }

    fun setIndicator(color: Int, x: Float, y: Float) {
        this.color = color
        // Uses the view's laid-out size; before layout width and height are 0, so the top-left
        // corner, not the center, lands on the point.
        this.translationX = x - width / 2f
        this.translationY = y - height / 2f
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored, so the view is always exactly as large as the shadow
        // bitmap.
        setMeasuredDimension(shadowBitmap.width, shadowBitmap.height)
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawBitmap(shadowBitmap, 0f, 0f, null)
        ringPaint.color = this.color
        canvas?.drawCircle(
            width / 2f,
            height / 2f,
            radius,
            ringPaint
        )
    }
}

package com.learn.draw.sub.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Collapsed-banner scrim of a subject page: the subject colour, the cover bitmap (once loaded)
 * scaled to cover the bounds, and the title centred in the bottom band of the given height
 * (the toolbar's), after a square the size of that band (the back button).
 */
class BannerDrawable(private val color: Int, private val title: String?, private val height: Int) : Drawable() {

    var bitmap: Bitmap? = null
        set(value) {
            field = value
            invalidateSelf()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val fillPaint = Paint()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = height * 0.36f
    }
    private val src = Rect()

    override fun draw(canvas: Canvas) {
        val b = bounds
        fillPaint.color = color
        fillPaint.alpha = Color.alpha(color) * paint.alpha / 255
        canvas.drawRect(b, fillPaint)
        bitmap?.takeIf { !it.isRecycled && b.width() > 0 && b.height() > 0 }?.let {
            // Centre-crop: the part of the bitmap with the bounds' aspect ratio.
            val scale = maxOf(b.width().toFloat() / it.width, b.height().toFloat() / it.height)
            val w = (b.width() / scale).toInt()
            val h = (b.height() / scale).toInt()
            src.set((it.width - w) / 2, (it.height - h) / 2, (it.width + w) / 2, (it.height + h) / 2)
            canvas.drawBitmap(it, src, b, paint)
        }
        title?.let {
            val y = b.bottom - height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(it, b.left + height.toFloat(), y, textPaint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        textPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

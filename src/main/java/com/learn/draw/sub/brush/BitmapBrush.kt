/*
 * Draws strokes by stamping a bitmap instead of circles. Each dot is the decoded drawable scaled
 * into a square centred on the point, and the bitmap is tinted again whenever the color changes.
 * Because isDotDrawn is false, BaseBrush's drawStroke draws nothing for an ended stroke with fewer
 * than four points.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.learn.draw.sub.config.PaletteHelper
import com.learn.draw.sub.data.Action
import com.my.fast.scan.R

abstract class BitmapBrush<out T : Action>(context: Context) : BaseBrush<T>(context) {

    private val bitmapPaint = Paint()

    val dstRect = RectF()
    var bitmap: Bitmap
        private set
    val srcRect: Rect
    val halfWidth: Int
    val dpSize: Float

    abstract fun getDrawableId(): Int

    abstract fun getSizeRatio(): Float

    override fun isDotDrawn(): Boolean = false

    /**
     * getDrawableId runs during construction, before a subclass's own properties are set.
     */
    init {
        bitmap = BitmapFactory.decodeResource(context.resources, getDrawableId())
        srcRect = Rect(0, 0, bitmap.width, bitmap.height)
        halfWidth = bitmap.width / 2
        dpSize = context.resources.getDimension(R.dimen.dimen_1dp)

        bitmapPaint.isFilterBitmap = true
        bitmapPaint.isAntiAlias = true
    }

    override fun setColor(color: Int) {
        super.setColor(color)
        bitmap = PaletteHelper.tint(bitmap, color)
    }

    override fun drawFirstDot(canvas: Canvas) {
        val pt = strokePoints[0]
        drawDot(canvas, pt.x, pt.y)
    }

    override fun drawDotScaled(canvas: Canvas, x: Float, y: Float, factor: Float) {
        // This is half the square's side: a bitmap 64 px wide with ratio 0.5 and factor 0.8 gives
        // 12.8, which makes a 25.6 px square.
        val offset = halfWidth * getSizeRatio() * factor
        dstRect.set(x - offset, y - offset, x + offset, y + offset)
        canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint)
        // The bounds margin is this half side, not the 1.5 times the radius that circle dots use.
        updateBounds(x, y, offset)
    }
}

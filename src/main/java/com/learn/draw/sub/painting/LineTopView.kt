/*
 * Keeps a square offscreen ARGB bitmap, sized by ViewSize.getSize(), whose public Canvas lets
 * other code draw into it, and shows that bitmap on screen in onDraw. clear() wipes the bitmap to
 * transparent and redraws. release() frees the bitmap, after which onDraw draws nothing.
 * setUpdateWithoutStop(true) makes onDraw ask for another draw each time it runs, so the view
 * repaints every frame until the flag is turned off.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.view.View
import com.learn.draw.sub.ViewSize

class LineTopView(context: Context) : View(context) {

    /**
     * When true, the end of onDraw schedules the next draw, which gives a continuous repaint loop.
     */
    private var updateWithoutStop = false

    /**
     * Public so outside code can draw into bitmap; it is null after release.
     */
    var canvas: Canvas? = null
    var bitmap: Bitmap? = null

    var destroyed = false

    init {
        val size = ViewSize.getSize()
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        canvas = Canvas(bitmap!!)
        // A filter that clears no flags and sets anti-alias and bitmap filtering turns both on for
        // every draw onto this canvas.
        canvas?.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    fun clear() {

        // CLEAR mode makes every pixel fully transparent, whatever color is passed.
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        invalidate()
    }

    fun release() {

        // The isRecycled check keeps a second release call from recycling the bitmap again.
        if (bitmap != null && !bitmap!!.isRecycled) {

            bitmap!!.recycle()

        }
        bitmap = null
        canvas = null
        destroyed = true
    }

    override fun onDraw(canvas: Canvas) {
        canvas?.drawFilter = PaintFlagsDrawFilter(
            0,
            Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
        if (bitmap != null) {

            canvas?.drawBitmap(bitmap!!, 0f, 0f, null)
        }

        // keep redrawing every frame while continuous updating is on
        if (updateWithoutStop) {
            invalidate()
        }
    }

    fun setUpdateWithoutStop(invalidateWithoutStop: Boolean) {
        updateWithoutStop = invalidateWithoutStop
        // Only turning the flag on starts the loop; turning it off just lets the current onDraw
        // finish without scheduling another.
        if (invalidateWithoutStop) {
            invalidate()
        }
    }
}

/*
 * Shows an image file stretched over a square offscreen bitmap, which onDraw copies to the screen.
 * After release, the bitmap is recycled and the drawing calls do nothing.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.View

class ColoringView(context: Context, size: Int) : View(context) {

    var bitmap: Bitmap? = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    var canvas: Canvas? = Canvas(bitmap!!)

    var destroyed = false

    fun setData(path: String) {
        // A null decode result, such as for a missing or unreadable file, leaves the current
        // picture as it is.
        val coloringBitmap = BitmapFactory.decodeFile(path)
        if (coloringBitmap != null) {
            canvas?.drawColor(0, PorterDuff.Mode.CLEAR)
            canvas?.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val src = Rect(0, 0, coloringBitmap.width, coloringBitmap.height)
            val dest = Rect(0, 0, bitmap?.width ?: 1, bitmap?.height ?: 1)
            // The whole image fills the whole bitmap, so a non-square image is stretched. A 512 by
            // 256 file on a 1024 side is scaled by 2 across and by 4 down.
            canvas?.drawBitmap(coloringBitmap, src, dest, null)
            postInvalidate()
        }
    }

    fun release() {
        if (bitmap?.isRecycled == false) bitmap?.recycle()
        bitmap = null
        canvas = null
        destroyed = true
    }

    override fun onDraw(canvas: Canvas) {
        bitmap?.let {
            canvas?.drawBitmap(it, 0f, 0f, null)
        }
    }

}

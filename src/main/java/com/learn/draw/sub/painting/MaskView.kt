/*
 * Builds a width-by-width overlay bitmap in three steps: fill it with the theme's canvasBg color,
 * draw the coloring bitmap over it, then erase wherever the control bitmap is opaque using a
 * DST_OUT paint. The overlay therefore shows everything except the control area. setCtrlArea
 * builds it and makes the view visible, reset hides the view and forgets the region, onDraw draws
 * the bitmap, and release frees it.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import com.learn.draw.sub.data.PosBitmap
import com.my.fast.scan.R

class MaskView(context: Context,width:Int) : View(context) {
    val paint: Paint = Paint()

    var canvas: Canvas? = null
    var bitmap: Bitmap? = null

    /**
     * The region last given to setCtrlArea, together with its x and y offset; reset sets it to
     * null.
     */
    var ctrlBitmap : PosBitmap? = null

    var destroyed = false
    val bgColor: Int

    init {
        bitmap = Bitmap.createBitmap(
            width,width,
            Bitmap.Config.ARGB_8888
        )
        canvas = Canvas(bitmap!!)
        val typedArray =context.obtainStyledAttributes(null, intArrayOf(R.attr.canvasBg))
        bgColor = typedArray.getColor(0, Color.TRANSPARENT)
        typedArray.recycle()
        // DST_OUT scales the destination alpha by one minus the source alpha. A fully opaque
        // source pixel gives 0, a transparent one leaves the destination unchanged, and half alpha
        // halves it.
        paint.xfermode =
            PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }

    fun reset() {
        ctrlBitmap = null
        // Only hides the view and leaves the bitmap pixels in place until the next setCtrlArea
        // overwrites them.
        visibility = INVISIBLE
    }

    fun release() {

        if (bitmap != null && !bitmap!!.isRecycled) {

            bitmap!!.recycle()

        }
        bitmap = null
        canvas = null
        destroyed = true
    }

    override fun onDraw(canvas: Canvas)
    {
        if(bitmap != null){
            canvas?.drawBitmap(bitmap!!,0f, 0f,null)

        }

    }

    fun setCtrlArea(coloringBitmap: Bitmap, ctrlBitmap: PosBitmap) {

        this.ctrlBitmap = ctrlBitmap
        //填充背景色，裁切图像
        canvas?.drawColor(bgColor, PorterDuff.Mode.SRC)
        // Drawn at the origin with default source-over blending, so bgColor shows through the
        // coloring bitmap's transparent parts.
        canvas?.drawBitmap(coloringBitmap,0f,0f,null)
        //paint.xfermode是dst_out，bitmap位图内容将被删除，剩下就是背景了。
        canvas?.drawBitmap(ctrlBitmap.bitmap, ctrlBitmap.x, ctrlBitmap.y,paint)
        // Drawing into the offscreen canvas requests no redraw; the switch from INVISIBLE to
        // VISIBLE triggers one.
        visibility = VISIBLE
    }


}

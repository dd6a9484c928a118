/*
 * Shows line art from two sources. The first is a square offscreen bitmap, filled either from an
 * image file (setData) or from SVG content drawn by SvgPathDrawer (setSvgData). The second is
 * groups of vector paths, drawn straight onto the view canvas with a round stroke paint while path
 * batches arrive through BatchListener. onBatch stores the groups and how many to show, and
 * switches to a software layer; onComplete drops the groups and returns to a hardware layer.
 * onDraw paints the path groups first and the bitmap over them. recycle frees the bitmap.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.view.View
import com.learn.draw.sub.ViewSize
import com.learn.draw.sub.listener.BatchListener
import com.learn.draw.sub.export.SvgPathDrawer
import com.my.fast.scan.R

class LineView(context: Context) : View(context), BatchListener {

    /**
     * Stroke paint for the batched paths, with color from preLineColor and width from
     * svg_lines_width.
     */
    private var paint: Paint = Paint()

    var canvas: Canvas? = null
    var bitmap: Bitmap? = null

    var destroyed = false


    init {

        val size = ViewSize.getSize()
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        canvas = Canvas(bitmap!!)

        // With a null attribute set, preLineColor comes from the context theme, and it is
        // transparent if the theme lacks it.
        val typedArray = context.obtainStyledAttributes(null, intArrayOf(R.attr.preLineColor))

        paint.color = typedArray.getColor(0, Color.TRANSPARENT)
        typedArray.recycle()

        paint.strokeWidth =
            resources.getDimensionPixelSize(R.dimen.svg_lines_width).toFloat()
        paint.isAntiAlias = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE

    }

    fun recycle() {

        if (bitmap != null && !bitmap!!.isRecycled) {
            bitmap!!.recycle()
        }
        bitmap = null
        canvas = null
        destroyed = true
    }

    /**
     * While non-null, onDraw renders these groups; onComplete sets it back to null.
     */
    private var svgPaths: List<SvgPathDrawer.PathGroup>? = null

    /**
     * Index of the last group to draw, so onDraw draws groups 0 through this value.
     */
    private var visibleLayers = 0

    override fun onBatch(paths: List<SvgPathDrawer.PathGroup>?, layers: Int) {

        svgPaths = paths
        // The view uses a software layer while batches are being shown, and onComplete switches it
        // back to a hardware layer.
        setLayerType(LAYER_TYPE_SOFTWARE, paint)

        visibleLayers = layers
        // postInvalidate, unlike invalidate, may be called off the UI thread.
        postInvalidate()
    }

    override fun onComplete() {
        svgPaths = null
        setLayerType(LAYER_TYPE_HARDWARE, paint)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {

        if (svgPaths != null) {
            // For example, visibleLayers 2 gives size 3, so groups 0, 1 and 2 are drawn, each with
            // all of its paths.
            val size = visibleLayers + 1
            for (i in 0 until size) {
                val group = svgPaths!![i]
                val pathsCount = group.getPathCount()


                for (j in 0 until pathsCount) {
                    val pathParams = group.getPath(j)
                    canvas?.drawPath(pathParams.getPath(), paint)
                }
            }
        }
        // Set after the path loop, so in this pass it applies to the bitmap draw.
        canvas?.drawFilter = PaintFlagsDrawFilter(
            0,
            Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
        // The bitmap is drawn last, so its opaque pixels cover the paths beneath.
        if (bitmap != null) {

            canvas?.drawBitmap(bitmap!!, 0f, 0f, null)
        }
    }

    fun setData(path: String) {

        // decodeFile returns null for a missing or undecodable file, and the current bitmap
        // contents then stay as they are.
        val inputBitmap = BitmapFactory.decodeFile(path)
        if (inputBitmap != null) {
            // Clearing first keeps the old content from showing through transparent parts of the
            // new image.
            canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            // Drawn unscaled at the origin, so a larger image is cropped and a smaller one leaves
            // a transparent margin.
            canvas?.drawBitmap(inputBitmap, 0f, 0f, null)

            postInvalidate()
        }
    }

    fun setSvgData(content: String) {

        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // The SVG line color comes from svgLineColor, which is a separate attribute from the
        // preLineColor used for batched paths.
        val typedArray = context.obtainStyledAttributes(null, intArrayOf(R.attr.svgLineColor))

        val color = typedArray.getColor(0, Color.TRANSPARENT)
        typedArray.recycle()
        val drawer = SvgPathDrawer(context, content)
        drawer.drawPaths(color, canvas)


        postInvalidate()
    }

    fun setSvgPath(list: ArrayList<SvgPathDrawer.PathGroup>?) {
        svgPaths = list
        // Resets to show only group 0. Nothing is invalidated here, so the change appears at the
        // next draw.
        visibleLayers = 0
    }
}

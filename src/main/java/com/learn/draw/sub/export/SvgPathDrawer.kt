/*
 * Turns a decrypted SVG string into stroke paths. The SVG is rendered once, at construction, onto
 * a recording canvas that captures each drawPath call instead of drawing pixels. Before capture,
 * the drawing is scaled and centred into a square of ViewSize.viewWidth. Each captured path
 * becomes a PathGroup split into per-contour SvgPath entries with measured lengths, and drawPaths
 * later strokes them all onto a real canvas. The getter methods and mPaths all return the same
 * live list.
 */
package com.learn.draw.sub.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.Region
import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG
import com.learn.draw.sub.ViewSize
import com.learn.draw.sub.config.DesBase64Util
import com.my.fast.scan.R
import kotlin.math.min

class SvgPathDrawer(private val context: Context, svgStr: String) {
    private val svg: SVG = SVG.getFromString(DesBase64Util.decryptString(svgStr)).apply {
        setDocumentPreserveAspectRatio(PreserveAspectRatio.UNSCALED)
    }
    val paths = ArrayList<PathGroup>()
    private val width = ViewSize.viewWidth
    /**
     * The target area is a square, so the drawing keeps its aspect ratio and is centred on the
     * shorter axis.
     */
    private val height = width

    init {
        // Recording runs in the constructor, so paths is already filled when any caller reads it.
        drawSvg(PathRecordingCanvas())
    }

    private fun drawSvg(canvas: Canvas) {
        // For example, width 1080 and a 24x12 view box give s = min(45, 90) = 45, w = 1080, h =
        // 540, tx = 0 and ty = 270.
        val r = svg.documentViewBox

        // Compute the scale to fit in given area
        val s = min(width / r.width(), height / r.height())
        // Compute the visible size at this scale
        val w = r.width() * s
        val h = r.height() * s

        // Translate to put image in centre of viewport
        val tx = (width - w) / 2
        val ty = (height - h) / 2
        // Translating before scaling keeps the offset in pixel units rather than scaled view-box
        // units.
        canvas.translate(tx.toFloat(), ty.toFloat())

        // Scale to render at correct size
        canvas.scale(s, s)

        // Rendering onto the recording canvas sends every SVG shape through
        // PathRecordingCanvas.drawPath.
        svg.renderToCanvas(canvas)
    }

    /**
     * Strokes every recorded contour with one shared paint, using round joins and caps. A null
     * canvas draws nothing.
     */
    fun drawPaths(color: Int, canvas: Canvas?) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = context.resources.getDimensionPixelSize(R.dimen.svg_lines_width).toFloat()
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paths.forEach {
            for (i in 0 until it.getPathCount()) {
                canvas?.drawPath(it.getPath(i).path, paint)
            }
        }
    }

    fun getPathList(): List<PathGroup> {
        return paths
    }

    fun getPathGroup(index: Int): PathGroup {
        return paths[index]
    }

    fun getPathGroupCount(): Int {
        return paths.size
    }

    /**
     * Returns the same ArrayList object as paths, so changes made through it change this drawer's
     * state.
     */
    val mPaths: ArrayList<PathGroup>
        get() = paths

    fun getPathsList(): List<PathGroup> = getPathList()

    fun getPath(index: Int): PathGroup = getPathGroup(index)

    fun getPathCount(): Int = getPathGroupCount()

    // Collects every path the SVG draws, split into its contours, instead of rendering it
    private inner class PathRecordingCanvas : Canvas() {
        private val matrix = Matrix()
        override fun drawPath(path: Path, paint: Paint) {
            // Copies the current translate-and-scale transform, so the path in place is converted
            // to view pixel coordinates.
            getMatrix(matrix)
            path.transform(matrix)
            val pathGroup = PathGroup()
            val measure = PathMeasure(path, false)
            // Only the first contour's length is checked here, so a path whose first contour is
            // empty adds no group.
            if (measure.length == 0f) return
            // The do-while handles the first contour before nextContour, so a path with n contours
            // yields n SvgPath entries.
            do {
                val p = Path()
                p.transform(matrix)
                measure.getSegment(0f, measure.length, p, true) // startWithMoveTo: the segment begins with a moveTo
                p.rLineTo(0f, 0f)
                pathGroup.addPath(SvgPath(p))
            } while (measure.nextContour())
            // Groups are appended in the order the SVG draws its shapes.
            paths.add(pathGroup)
        }

        // A Canvas made without a bitmap reports a size of zero, so both size getters report the
        // drawer's square size instead.
        override fun getHeight(): Int {
            return this@SvgPathDrawer.height
        }

        override fun getWidth(): Int {
            return this@SvgPathDrawer.width
        }
    }

    /**
     * Holds the contours of one drawn path. totalPathLength is updated only in addPath and is the
     * sum of the lengths of all added contours.
     */
    class PathGroup {
        private val paths = ArrayList<SvgPath>()
        private var totalPathLength: Float = 0f
        fun addPath(path: SvgPath) {
            paths.add(path)
            totalPathLength += path.length
        }

        fun getPath(i: Int): SvgPath {
            return paths[i]
        }

        fun getPathLength(i: Int): Float {
            return paths[i].length
        }

        fun getTotalLength(): Float {
            return totalPathLength
        }

        fun getPathCount(): Int {
            return paths.size
        }
    }

    /**
     * The JvmName annotation renames the property's Java getter to path(), so it does not clash
     * with the getPath() function.
     */
    class SvgPath(@get:JvmName("path") val path: Path) {
        fun getPath(): Path = path

        companion object {
            /**
             * A single Region shared by all SvgPath instances and reused for every bounds
             * computation.
             */
            private val REGION = Region()
            // Clip covering the whole coordinate range, used to compute the path bounds
            private val clip = Region(Int.MIN_VALUE, Int.MIN_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
        }

        /**
         * Each SvgPath holds one contour, so length is that contour's full length.
         */
        val measure = PathMeasure(path, false)
        val length = measure.length
        private val rect: Rect

        init {
            // The path is turned into a region clipped to the whole integer range, and its integer
            // bounding box is taken.
            REGION.setPath(path, clip)
            rect = REGION.bounds
        }
    }
}

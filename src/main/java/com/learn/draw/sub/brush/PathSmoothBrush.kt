/*
 * Keeps every raw point of a stroke. On each drawStroke it clears the canvas, smooths the whole
 * point list and strokes it as one polyline. endStroke stores the smoothed points in the action.
 * With count 5, smooth blends each point with up to four neighbours on each side. A stroke with a
 * single point is drawn as a filled dot instead.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import com.learn.draw.sub.config.MathUtils
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.Point
import com.my.fast.scan.R

/**
 *  PathSmoothBrush → 对点序列做加权平滑（窗口大小 5），再以 lineTo 折线绘制。
 */
class PathSmoothBrush(context: Context) : BaseBrush<Action>(context) {

    override fun createAction(): Action = Action(PathSmoothBrush::class.java.name)
    private val strokeWidth = context.resources.getDimensionPixelSize(R.dimen.dimen_1dp).toFloat()
    /**
     * Reused by drawStroke, which resets it before rebuilding the polyline each time.
     */
    private val path = Path()
    private var lastPoint: Point? = null

    override fun initPaint() {
        super.initPaint()
        paint.style = Paint.Style.STROKE
    }

    fun drawSegment(canvas: Canvas?, point: Point) {
        if (lastPoint != null) {
            paint.strokeWidth = strokeWidth * 2
            path.reset()
            path.moveTo(lastPoint!!.x, lastPoint!!.y)
            path.lineTo(point.x, point.y)
            canvas?.drawPath(path, paint)
        }
        lastPoint = point
    }
    /**
     * Returns a new list of copies in which each point is itself plus weighted neighbours, divided
     * by the total weight used; when count is 1, the input list itself is returned.
     */
    fun smooth(pointList: ArrayList<Point>, @IntRange(from = 1) count: Int, @FloatRange(from = 0.0, to = 1.0) strength: Float, wrap: Boolean): ArrayList<Point> {
        if(count == 1){
            return pointList
        }
        val size = pointList.size
        // Capping at size keeps every neighbour offset below size, so one wrap adjustment always
        // lands in range; an empty list gives validCount 0 and an empty result.
        val validCount = MathUtils.clampInt(count, 0, size)
        val sharedStrength = MathUtils.clamp(strength, 0f, 1f)
        val gauss = FloatArray(validCount)

        // gauss[0] is never read; the centre point's weight is the 1 that divisor starts from.
        // Offset j gets weight remap(j) from [0, validCount] onto [1, strength].
        for (i in 1 until validCount) {
            gauss[i] = MathUtils.remap(i.toFloat(), 0f, validCount.toFloat(), 1f, sharedStrength)
        }

        val result = ArrayList<Point>()
        pointList.forEach { item -> result.add(item.copy())}
        for (i in 0 until size) {
            var divisor = 1f
            for (j in 1 until validCount) {
                var k1 = i - j
                var k2 = i + j
                val pos = Point()
                // With wrap the list is a closed loop; without it, neighbours past either end are
                // skipped, and divisor grows only by the weights actually added, so end points are
                // still normalised.
                if (k1 < 0 && wrap) k1 += size
                if (k1 >= 0) {
                    pos.add(pointList[k1])
                    divisor += gauss[j]
                }
                if (k2 >= size && wrap) k2 -= size
                if (k2 < size) {
                    pos.add(pointList[k2])
                    divisor += gauss[j]
                }
                result[i].add(pos.scl(gauss[j]))
            }
            result[i].scl(1 / divisor)
        }
        return result
    }

    /**
     * Accepts every non-null point with no distance filtering and reports null as not added.
     */
    override fun addPoint(point: Point?): Boolean {
        if (point == null) return false
        strokePoints.add(point)
        return true
    }

    override fun drawStroke(canvas: Canvas?) {
        // Clearing the whole canvas means each call repaints the entire stroke from strokePoints,
        // re-smoothing all of them.
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val ls = smooth(strokePoints, 5, 0f, false)
        if (ls.size == 0) return
        val size = ls.size
        // One point: draw a filled dot of radius strokeWidth, then switch the style back to STROKE
        // for later calls.
        if (size <= 1) {
            paint.style = Paint.Style.FILL
            canvas?.drawCircle((ls[0].x), (ls[0].y), strokeWidth, paint)
            paint.style = Paint.Style.STROKE
            updateBounds(ls[0].x, ls[0].y, strokeWidth * 1.5f)
        } else {
            path.reset()
            path.moveTo(ls[0].x, ls[0].y)
            for (i in 1 until size) {
                path.lineTo(ls[i].x, ls[i].y)
            }
            // A width of twice strokeWidth is a half-width of strokeWidth; the 1.5 times margin in
            // updateBounds covers it, but only around the last point.
            paint.strokeWidth =strokeWidth * 2
            canvas?.drawPath(path, paint)
            updateBounds(ls.last().x,ls.last().y, strokeWidth * 1.5f)
        }
    }

    override fun endStroke() {
        // Smoothing with the same arguments as drawStroke makes the saved points match what was
        // drawn.
        val ls = smooth(strokePoints, 5, 0f, false)
        action.points.addAll(ls)
    }
}

/*
 * Redraws the whole stroke on every drawStroke call. It clears the canvas, smooths strokePoints
 * with only the immediate neighbours of each point, and strokes the result as one polyline. A
 * single point is drawn as a filled dot. The same smooth routine is used with a window of two, so
 * each point is pulled only slightly toward its neighbours.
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

//  PathSmoothBrush2 → 多点移动平均路径（用 lineTo 绘制，更轻量）
class PathSmoothBrush2(context: Context) : BaseBrush<Action>(context) {

    override fun createAction(): Action = Action(PathSmoothBrush2::class.java.name)
    private val strokeWidth = context.resources.getDimensionPixelSize(R.dimen.dimen_1dp).toFloat()

    override fun initPaint() {
        super.initPaint()
        paint.style = Paint.Style.STROKE
    }

    /**
     * Produces copies of the points, each being itself plus gauss-weighted neighbours within
     * validCount - 1 positions, scaled by 1 over the total weight; count 1 hands back the input
     * list unchanged.
     */
    fun smooth(pointList: ArrayList<Point>, @IntRange(from = 1) count: Int, @FloatRange(from = 0.0, to = 1.0) strength: Float, wrap: Boolean): ArrayList<Point> {
        if(count == 1){
            return pointList
        }
        val size = pointList.size
        val validCount = MathUtils.clampInt(count, 0, size)
        val sharedStrength = MathUtils.clamp(strength, 0f, 1f)
        // Index 0 stays unused, because the centre point's weight is the initial divisor of 1.
        val gauss = FloatArray(validCount)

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
                // wrap closes the list into a loop; otherwise neighbours outside the list are left
                // out and the divisor counts only those present.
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

    override fun drawStroke(canvas: Canvas?) {
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // With count 2 only offset 1 is blended: interior points divide by 1 + 2·gauss[1], and the
        // first and last points by 1 + gauss[1].
        val ls = smooth(strokePoints, 2, 0f, false)
        if (ls.size == 0) return
        val size = ls.size
        // A single point is shown as a filled dot; the style is restored to STROKE afterwards so
        // later calls still draw lines.
        if (size <= 1) {
            paint.style = Paint.Style.FILL
            canvas?.drawCircle((ls[0].x), (ls[0].y), strokeWidth, paint)
            paint.style = Paint.Style.STROKE
            updateBounds(ls[0].x, ls[0].y, strokeWidth * 1.5f)
        } else {
            // A fresh Path is built each call, so nothing from an earlier redraw is carried along.
            val path = Path()
            path.moveTo(ls[0].x, ls[0].y)
            for (i in 1 until size) {
                path.lineTo(ls[i].x, ls[i].y)
            }
            paint.strokeWidth =strokeWidth * 2
            canvas?.drawPath(path, paint)
            // The margin of 1.5 times strokeWidth covers the half-width of the 2× stroke, but the
            // bounds are updated only around the last point.
            updateBounds(ls.last().x,ls.last().y, strokeWidth * 1.5f)
        }
    }
}

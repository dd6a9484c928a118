/*
 * Turns a sequence of touch points into a smoothed stroke drawn as a chain of dots. addPoint
 * stores each accepted point raw in the Action and scaled in a local list, shifts the running
 * midpoints and derives a target width from velocity. drawStroke then stamps dots along a
 * quadratic curve between the last two midpoints and widens the minX to maxY bounds to cover them.
 * endStroke moves the end midpoint onto the last point, so one more drawStroke finishes the line.
 * Subclasses change spacing, radius, tapering and dot painting through the open hooks.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.Point

abstract class BaseBrush<out T : Action>(protected val context: Context) {

    /**
     * previousMid and currentMid bound the curve segment that is drawn next, and lastDrawn is
     * where the last dot landed.
     */
    private var previousMid: Point? = null
    private var currentMid: Point? = null
    private var currentDrawn: Point? = null
    private var initialVelocity: Float = 0f

    /**
     * These are the width factors at the start and end of the current segment, in the range that
     * calcWidth returns.
     */
    private var nextWidth: Float = 0f
    private var prevWidth: Float = 0f

    var scale: Float = 1f

    /**
     * This is the bounding box of everything drawn, widened by each dot's margin.
     */
    var minX = Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var maxX = Float.MIN_VALUE
    var maxY = Float.MIN_VALUE

    private val velocityWeight = 0.5f

    /**
     * createAction runs while BaseBrush is being constructed, before a subclass's own properties
     * are initialized, so overrides must not read them.
     */
    val action: T = createAction()
    private var ended: Boolean = false
    private var lastDrawn = Point()

    protected var paint = Paint()
    private val points = ArrayList<Point>()

    val color: Int
        get() = action.color

    val pointCount: Int
        get() = points.size

    protected val isEnded: Boolean
        get() = ended

    protected open fun getDrawSpacing(): Float = 1f

    protected open fun getRadius(): Float = action.radius.toFloat()

    protected open fun getMinPointDistance(): Float = 1f

    val strokePoints: ArrayList<Point>
        get() = points

    abstract fun createAction(): T

    init {
        initPaint()
    }

    protected open fun initPaint() {
        paint = Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.FILL
    }

    /**
     * Decides whether an ended stroke with fewer than four points draws its first dot.
     */
    protected open fun isDotDrawn(): Boolean = true

    fun pointAt(i: Int): Point {
        return points[i]
    }

    protected fun pointFromEnd(i: Int): Point {
        return points[points.lastIndex - i]
    }

    private fun hypot(a: Float, b: Float): Float = Math.sqrt((a * a + b * b).toDouble()).toFloat()

    protected fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float = hypot(x1 - x2, y1 - y2)

    protected fun lerp(a: Float, b: Float, factor: Float): Float = a + (b - a) * factor

    protected fun midPoint(p1: Point, p2: Point): Point {
        return Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2)
    }

    // Quadratic Bézier from the previous midpoint to the current one, with the
    // second-last point as control; dots are stamped along it.
    private fun drawCurve(canvas: Canvas) {
        val absX1 = previousMid?.x ?: 0f
        val absY1 = previousMid?.y ?: 0f
        val absX2 = currentMid?.x ?: 0f
        val absY2 = currentMid?.y ?: 0f
        val curveDistance = distance(absX1, absY1, absX2, absY2)
        // This gives about ten samples per unit of length: a segment 20 long gives a step of
        // 0.005, or 200 samples.
        val step = 0.1f / curveDistance
        val widthDiff = nextWidth - prevWidth
        var factor = 0f
        while (factor < 1f) {
            // The second-last stored point is the curve's control point.
            val toPointX = pointFromEnd(1).x
            val toPointY = pointFromEnd(1).y

            val ax1 = lerp(absX1, toPointX, factor)
            val ay1 = lerp(absY1, toPointY, factor)
            val ax2 = lerp(toPointX, absX2, factor)
            val ay2 = lerp(toPointY, absY2, factor)
            val newX = lerp(ax1, ax2, factor)
            val newY = lerp(ay1, ay2, factor)

            // Samples closer than getDrawSpacing to the previous dot are skipped, so dot density
            // does not follow the sample count.
            if (distance(newX, newY, lastDrawn.x, lastDrawn.y) >= getDrawSpacing()) {
                // Tapered brushes blend linearly from prevWidth to nextWidth along the segment,
                // and other brushes keep factor 1.
                val currentWidth = if (isTapered()) widthDiff * factor + prevWidth else 1f
                drawDotScaled(canvas, newX, newY, currentWidth)
                lastDrawn.x = newX
                lastDrawn.y = newY
            }
            factor += step
        }
        // The next segment starts at the width this one ended with.
        prevWidth = nextWidth
    }

    // Faster strokes give a smaller width factor, never below MIN_VELOCITY / MAX_VELOCITY.
    private fun calcWidth(velocity: Float): Float {
        // Velocity 1 gives 4 / 5 = 0.8. Velocity 4 gives 1, which is raised to 2, so 0.4. Velocity
        // 0 gives 1.
        var normalized = MAX_VELOCITY - velocity
        if (normalized < MIN_VELOCITY) normalized = MIN_VELOCITY
        return normalized / MAX_VELOCITY
    }

    protected open fun isTapered(): Boolean = false

    protected fun updateBounds(x: Float, y: Float, marginPx: Float) {
        currentDrawn?.x = x
        currentDrawn?.y = y
        minX = if (minX < x - marginPx) minX else x - marginPx
        maxX = if (maxX > x + marginPx) maxX else x + marginPx
        minY = if (minY < y - marginPx) minY else y - marginPx
        maxY = if (maxY > y + marginPx) maxY else y + marginPx
    }

    open fun drawFirstDot(canvas: Canvas) {
        canvas.drawCircle(pointAt(0).x, pointAt(0).y, getRadius(), paint)
        // This resets the bounds to exactly this dot, without the 1.5 margin that later dots add.
        minX = pointAt(0).x - getRadius()
        maxX = pointAt(0).x + getRadius()
        minY = pointAt(0).y - getRadius()
        maxY = pointAt(0).y + getRadius()
    }

    fun drawDot(canvas: Canvas, x: Float, y: Float) {
        // The bounds margin is half again the radius.
        updateBounds(x, y, getRadius() * 1.5f)
        canvas.drawCircle(x, y, getRadius(), paint)
    }

    open fun drawDotScaled(canvas: Canvas, x: Float, y: Float, factor: Float) {
        updateBounds(x, y, getRadius() * factor * 1.5f)
        val scaledRadius = getRadius() * factor
        canvas.drawCircle(x, y, scaledRadius, paint)
    }

    open fun addPoint(p: Point?): Boolean {
        if (p == null) return false
        var scaled = p.copy(scale)
        if (scaled.x == 0.0f && scaled.y == 0.0f) {
            scaled = p.copy(scale)
        }
        val absX = scaled.x
        val absY = scaled.y
        // A point at exactly the origin is rejected.
        if (absX == 0.0f && absY == 0.0f) return false

        // The first point seeds both midpoints and the last dot position. It starts at full width,
        // since calcWidth(0) is 1.
        if (points.size == 0) {
            currentMid = scaled
            previousMid = scaled
            lastDrawn.x = scaled.x
            lastDrawn.y = scaled.y
            prevWidth = calcWidth(0f)
            initialVelocity = scaled.velocityFrom(null)
        } else {
            val last = points.last()
            // Points closer than getMinPointDistance to the last accepted one are dropped, and the
            // method returns false.
            if (distance(last.x, last.y, absX, absY) < getMinPointDistance()) return false
            previousMid = currentMid
            currentMid = midPoint(pointFromEnd(0), scaled)
            val vel = scaled.velocityFrom(last)
            val weight = velocityWeight
            // The width blends half the current velocity with half the first point's velocity:
            // velocity 4 with an initial 0 gives 2, so nextWidth is 0.6.
            val width = weight * vel + (1 - weight) * initialVelocity
            nextWidth = calcWidth(width)
        }

        // The Action gets the unscaled point, while drawing works on the scaled copy.
        action.points.add(p)
        points.add(scaled)
        return true
    }

    open fun drawStroke(canvas: Canvas?) {
        if (canvas == null) return
        if (pointCount < 2) return
        // An ended stroke with 2 or 3 points gets at most its first dot. With exactly 2 points
        // nothing is drawn yet, and an ended stroke draws its final segment.
        if (pointCount < 4 && isEnded) {
            if (isDotDrawn()) drawFirstDot(canvas)
            return
        }
        if (pointCount == 2) return
        drawCurve(canvas)
    }

    open fun setItemScale(factor: Float) {
        action.scale = factor
    }

    open fun endStroke() {
        ended = true
        // drawCurve's control point stays the second-last point, so the final segment ends exactly
        // on the last point.
        previousMid = currentMid
        currentMid = pointFromEnd(0)
    }

    open fun setColor(color: Int) {
        action.color = color
        paint.color = color
    }

    fun setLineBrush(isLineBrush: Boolean) {
        action.isLineBrush = isLineBrush
    }

    companion object {
        private const val MIN_VELOCITY = 2f
        private const val MAX_VELOCITY = 5f
    }
}

/*
 * Collects finger strokes on a view, smooths each one into a polyline path and draws it over a
 * background colour, with dashed guide paths from setTrainAiInfo drawn on top. Each gesture fills
 * three holders at once. A TrainingAction holds raw view-pixel points and is smoothed into the
 * ColoredPath. A PerfectDrawAction holds coordinates scaled to a 1000-unit width, with times
 * counted from the first touch. On ACTION_UP or finishStroke the path goes to completedPaths and
 * the action to pointData. redo() moves the newest path onto undoRedoStack and undo() brings it
 * back, and finishStroke blocks touch input until clear() resets everything.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import com.learn.draw.sub.config.MathUtils
import com.learn.draw.sub.data.ColoredPath
import com.learn.draw.sub.data.PerfectDrawAction
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.data.TrainingAction
import com.learn.draw.sub.listener.StrokeListener
import java.util.Stack

class TrainAiCanvas : View {

    /**
     * Raw points of the gesture in progress, in view pixels; null between gestures.
     */
    private var currentPoints: TrainingAction? = null
    /**
     * Same gesture as currentPoints, but with coordinates multiplied by scale and times in ms
     * since startTime.
     */
    private var currentAction: PerfectDrawAction? = null

    private var currentPath: ColoredPath? = null
    /**
     * Finished PerfectDrawAction records in stroke order; undo() and redo() leave this list
     * unchanged even though they change completedPaths.
     */
    val pointData = arrayListOf<PerfectDrawAction>()
    private val completedPaths = arrayListOf<ColoredPath>()

    /**
     * Reset on the first touch after construction or clear(), so PerfectDrawAction times count
     * from that touch and not from each gesture.
     */
    private var startTime = System.currentTimeMillis()
    /**
     * Set in onMeasure to 1000 divided by the measured width; stays 1.0 until the first measure.
     */
    private var scale = 1.0f

    /**
     * Holds paths taken off by redo(); it is cleared whenever a new stroke ends, so those paths
     * cannot come back after fresh drawing.
     */
    var undoRedoStack = Stack<ColoredPath>()
    private var paint = Paint()
    /**
     * Once true, onTouchEvent refuses events until clear().
     */
    private var finished = false

    private var firstTouch = true
    var listener: StrokeListener? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * color and line are read only at ACTION_DOWN, so a change mid-gesture affects only the next
     * stroke.
     */
    var color = Color.BLACK
    /**
     * Width code for new strokes: 1 and 2 pick the two smaller widths when drawing, and any other
     * value picks the largest.
     */
    var line = 2

    var bgColor = Color.WHITE
        get() {
            return field
        }

    /**
     * Runs from the constructor bodies, after all property initializers, so strokeWidth already
     * holds the display density here. The dash pattern is fixed at this point, so a later change
     * to strokeWidth changes the guide thickness but not the dash lengths.
     */
    private fun init() {
        val dashes = FloatArray(2)
        dashes[0] = 3 * strokeWidth
        dashes[1] = 3 * strokeWidth
        strokeEffect = DashPathEffect(dashes, 0f)
        paint.isAntiAlias = true
        paint.isDither = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = Color.BLACK
    }

    // 虚线
    var strokePaths = HashSet<ColoredPath>(0)
    /**
     * Guides are one density unit thick: at density 3.0 they are 3 px wide, and init() gives them
     * 9 px dashes with 9 px gaps.
     */
    var strokeWidth = resources.displayMetrics.density
    lateinit var strokeEffect: DashPathEffect

    /**
     * Keeps the given set by reference instead of copying it; postInvalidate lets this be called
     * from a non-UI thread.
     */
    fun setTrainAiInfo(bgColor: Int, paths: HashSet<ColoredPath>) {
        this.bgColor = bgColor
        this.strokePaths = paths
        postInvalidate()
    }

    /**
     * Returns copies in which each point is blended with up to windowSize-1 neighbours on each
     * side. windowSizeArray[j] is the weight for distance j; index 0 is unused because the point
     * itself enters with weight 1 through sum. The window is clamped to the list size, so 3 points
     * with a requested window of 5 use only distances 1 and 2, and a single point comes back
     * unchanged. A windowSize of 1 returns the same list instance.
     */
    private fun smoothPoints(
        list: ArrayList<Point>,
        @IntRange(from = 1) windowSize: Int,
        @FloatRange(from = 0.0, to = 1.0) amount: Float,
        closed: Boolean
    ): ArrayList<Point> {
        if (windowSize == 1) {
            return list
        }
        val size = list.size
        val windowSizeClamp = MathUtils.clampInt(windowSize, 0, size)
        val amountClamp = MathUtils.clamp(amount, 0f, 1f)
        val windowSizeArray = FloatArray(windowSizeClamp)
        for (i in 1 until windowSizeArray.size) {
            windowSizeArray[i] = MathUtils.remap(
                i.toFloat(),
                0f,
                windowSizeArray.size.toFloat(),
                1f,
                amountClamp
            )
        }
        val newList: ArrayList<Point> = arrayListOf()
        // Output points start as copies, and neighbours are always read from the untouched input,
        // so smoothed results never feed into later points.
        for (p in list) {
            newList.add(p.copy())
        }
        for (i in 0 until size) {
            var sum = 1f
            for (j in 1 until windowSizeArray.size) {
                val p = Point()
                var iBefore = i - j
                var iAfter = i + j
                if (iBefore < 0 && closed) {
                    iBefore += size
                }
                // When closed is false, neighbours past either end are skipped and their weight is
                // left out of sum, so end points are divided by a smaller total.
                if (iBefore >= 0) {
                    p.add(list[iBefore])
                    sum += windowSizeArray[j]
                }
                if (iAfter >= size && closed) {
                    iAfter -= size
                }
                if (iAfter < size) {
                    p.add(list[iAfter])
                    sum += windowSizeArray[j]
                }
                newList[i].add(p.scl(windowSizeArray[j]))
            }
            // Dividing by the total weight actually used turns the sums into a weighted average.
            newList[i].scl(1f / sum)
        }
        return newList
    }

    /**
     * Commits a gesture still in progress as though it had ended, then blocks further touches;
     * finished is set even when there is nothing to commit.
     */
    fun finishStroke() {
        finished = true
        if (currentPoints == null || currentPath == null) {
            return
        }
        if (currentAction == null) {
            return
        }
        pointData.add(currentAction!!)
        completedPaths.add(currentPath!!)
        currentPoints = null
        currentAction = null
        currentPath = null
    }

    /**
     * Restores the path most recently taken by redo() to completedPaths. It returns 1 if the stack
     * was empty, 2 if it is empty now and 3 if more paths remain.
     */
    fun undo(): Int {
        if (undoRedoStack.size > 0) {
            completedPaths.add(undoRedoStack.pop())
            invalidate()
            return if (undoRedoStack.size > 0) {
                3
            } else {
                2
            }
        }
        return 1
    }

    /**
     * Also re-arms firstTouch, so the next touch calls onFirstTouch again and restarts the timer.
     */
    fun clear() {
        finished = false
        firstTouch = true
        pointData.clear()
        completedPaths.clear()
        undoRedoStack.clear()
        currentPath = null
        currentPoints?.clear()
        currentPoints = null
        currentAction?.clear()
        currentAction = null
        invalidate()
    }

    /**
     * Moves the newest completed path onto undoRedoStack. The return codes follow undo() but count
     * what stays in completedPaths, and pointData is not changed.
     */
    fun redo(): Int {
        if (completedPaths.size > 0) {
            val coloredPath = completedPaths.last()
            undoRedoStack.push(coloredPath)
            completedPaths.removeAt(completedPaths.lastIndex)
            invalidate()
            return if (completedPaths.size > 0) {
                3
            } else {
                2
            }
        }
        return 1
    }

    /**
     * Renders the background and completed paths only, without the stroke in progress or the
     * dashed guides; the view must be laid out, because createBitmap rejects a zero width or
     * height.
     */
    fun getCanvasBitmap(): Bitmap {
        val bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(bgColor)
        val dp = width.toFloat()
        for (i in 0 until completedPaths.size) {
            val coloredPath = completedPaths[i]
            val width = when (coloredPath.width) {
                1 -> 0.016f * dp
                2 -> 0.0365f * dp
                else -> 0.073f * dp
            }
            paint.color = coloredPath.color
            paint.strokeWidth = maxOf(1f, width)
            canvas.drawPath(coloredPath, paint)
        }
        return bmp
    }

    /**
     * Draws in layers: background, completed paths, the live stroke, then the guides on top.
     */
    override fun onDraw(canvas: Canvas) {
        canvas?.drawColor(bgColor)
        val dp = width.toFloat()
        for (i in 0 until completedPaths.size) {
            val coloredPath = completedPaths[i]
            val width = when (coloredPath.width) {
                1 -> 0.016f * dp
                2 -> 0.0365f * dp
                else -> 0.073f * dp
            }
            paint.color = coloredPath.color
            paint.strokeWidth = maxOf(1f, width)
            canvas?.drawPath(coloredPath, paint)
        }

        currentPath?.let {
            val width = when (it.width) {
                1 -> 0.016f * dp
                2 -> 0.0365f * dp
                else -> 0.073f * dp
            }
            paint.color = it.color
            paint.strokeWidth = maxOf(1f, width)
            canvas?.drawPath(it, paint)
        }
        // 画虚线
        paint.strokeWidth = strokeWidth
        // paint is shared, so the dash effect is removed again after the guides; otherwise the
        // next frame's strokes and getCanvasBitmap would come out dashed.
        paint.pathEffect = strokeEffect
        for (strokePath in strokePaths) {
            paint.color = strokePath.color
            canvas?.drawPath(strokePath, paint)
        }
        paint.pathEffect = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = 1000
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Maps view pixels onto a 1000-unit-wide space for PerfectDrawAction: a view 500 px wide
        // gives scale 2, so a touch at x 120 is stored as 240.
        scale = width.toFloat() / measuredWidth
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false also declines the rest of the gesture.
        if (finished) {
            return false
        }

        // Fires on the first event of any action type, and the PerfectDrawAction clock starts
        // here.
        if (firstTouch) {
            firstTouch = false
            listener?.onFirstTouch()
            startTime = System.currentTimeMillis()
        }

        event?.let {
            if (it.action == MotionEvent.ACTION_DOWN) {
                currentPoints = TrainingAction(color, line)
                currentAction = PerfectDrawAction(color, line)

                currentPoints?.add(Point(it.x, it.y, 0))
                currentAction?.add(
                    (it.x * scale).toInt(),
                    (it.y * scale).toInt(), (System.currentTimeMillis() - startTime).toInt()
                )
                currentPath = ColoredPath(color, line)
            } else if (it.action == MotionEvent.ACTION_UP || it.action == MotionEvent.ACTION_MOVE) {
                // Batched samples from between events are added oldest first, with times relative
                // to this gesture's down time; currentAction gets only the newest position.
                if (it.historySize > 0) {
                    for (h in 0 until it.historySize) {
                        currentPoints?.add(
                            Point(
                                it.getHistoricalX(h),
                                it.getHistoricalY(h),
                                it.getHistoricalEventTime(h) - it.downTime
                            )
                        )
                    }
                }
                currentPoints?.add(Point(it.x, it.y, it.eventTime - it.downTime))
                currentAction?.add(
                    (it.x * scale).toInt(),
                    (it.y * scale).toInt(), (System.currentTimeMillis() - startTime).toInt()
                )

                // A MOVE or UP with no DOWN since the last commit leaves these null, so the event
                // is consumed and ignored.
                if (currentPoints == null || currentPath == null) {
                    return true
                }
                // The whole path is rebuilt on each event, because new points change the smoothed
                // positions near the end of the stroke.
                val newList =
                    smoothPoints(currentPoints as ArrayList<Point>, 5, 0f, false)

                currentPath?.reset()
                currentPath?.moveTo(newList[0].x, newList[0].y)
                if (newList.size > 1) {
                    for (i in 1 until newList.size) {
                        currentPath?.lineTo(newList[i].x, newList[i].y)
                    }
                } else {
                    // A single point becomes a zero-length segment, so a tap still produces a
                    // non-empty path.
                    currentPath?.lineTo(newList[0].x, newList[0].y)
                }
                invalidate()

                // Commit order: action, then path, then the holders are nulled, onStrokeEnd is
                // called and the redo history is dropped.
                if (it.action == MotionEvent.ACTION_UP) {
                    if (currentAction != null) {
                        pointData.add(currentAction!!)
                    }
                    completedPaths.add(currentPath!!)
                    currentPoints = null
                    currentAction = null
                    currentPath = null
                    listener?.onStrokeEnd()
                    undoRedoStack.clear()
                }
            }
        }
        return true
    }

}

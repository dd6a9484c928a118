/*
 * Records finger strokes as smoothed polyline paths and keeps a log of each stroke's raw points,
 * timed from that gesture's start. Touch events fill a TrainingAction and a ColoredPath together,
 * and both are committed to pointData and completedPaths on ACTION_UP or finishStroke. redo() and
 * undo() move paths between completedPaths and undoRedoStack and append marker TrainingAction
 * entries to pointData, so the log records these edits as well as the strokes. Stroke widths are
 * multiples of a 2dp dimension, and finishStroke blocks input until clear().
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import com.learn.draw.sub.config.MathUtils
import com.learn.draw.sub.data.ColoredPath
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.data.TrainingAction
import com.learn.draw.sub.listener.StrokeListener
import com.my.fast.scan.R
import java.util.Stack

class TrainingCanvas : View {

    /**
     * Raw points of the open gesture; null between gestures.
     */
    private var currentPoints: TrainingAction? = null
    private var currentPath: ColoredPath? = null
    /**
     * Stroke records mixed with STATE_UNDO and STATE_REDO markers, in the order they happened.
     */
    val pointData = arrayListOf<TrainingAction>()
    private val completedPaths = arrayListOf<ColoredPath>()

    /**
     * Paths removed by redo(); emptied whenever a new stroke ends, so they cannot be restored
     * after fresh drawing.
     */
    var undoRedoStack = Stack<ColoredPath>()
    private var paint = Paint()
    /**
     * Once true, touch events are refused until clear().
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
     * Pixel size of the 2dp dimension. Line code 1 draws at this width, 2 at 3.5 times and any
     * other value at 8 times, so a 6 px base gives 6, 21 and 48 px.
     */
    private val baseWidth = resources.getDimensionPixelSize(R.dimen.dimen_2dp).toFloat()
    var color = Color.BLACK
    /**
     * Read only at ACTION_DOWN, so a change affects the next stroke.
     */
    var line = 2

    private fun init() {
        paint.isAntiAlias = true
        paint.isDither = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = Color.BLACK
    }

    /**
     * Blends each point with its neighbours as a weighted average. The window is clamped to the
     * list size, and the centre point counts with weight 1. When closed is false, missing
     * neighbours at either end leave their weight out of the divisor. It returns the input list
     * itself when windowSize is 1 and fresh copies otherwise.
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
        for (p in list) {
            newList.add(p.copy())
        }
        // Neighbours are read from the unmodified input list, so each output point depends only on
        // the original points.
        for (i in 0 until size) {
            var sum = 1f
            for (j in 1 until windowSizeArray.size) {
                val p = Point()
                var iBefore = i - j
                var iAfter = i + j
                if (iBefore < 0 && closed) {
                    iBefore += size
                }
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
            newList[i].scl(1f / sum)
        }
        return newList
    }

    /**
     * Sets finished even when no stroke is open, and commits a half-drawn gesture so its points
     * stay in pointData.
     */
    fun finishStroke() {
        finished = true
        if (currentPoints != null && currentPath != null) {
            pointData.add(currentPoints!!)
            completedPaths.add(currentPath!!)
            currentPoints = null
            currentPath = null
        }
    }

    /**
     * Restores the path most recently moved to undoRedoStack and appends TrainingAction(STATE_REDO), so
     * pointData keeps strokes and restores in order. Returns 1 when nothing was there, 2 when the
     * stack is now empty, 3 when more remain.
     */
    fun undo(): Int {
        if (undoRedoStack.size > 0) {
            val coloredPath = undoRedoStack.pop()
            completedPaths.add(coloredPath)
            pointData.add(TrainingAction(TrainingAction.STATE_REDO))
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
     * Also re-arms firstTouch, so the next touch calls onFirstTouch again.
     */
    fun clear() {
        finished = false
        firstTouch = true
        pointData.clear()
        completedPaths.clear()
        undoRedoStack.clear()
        currentPath = null
        // Empties the in-progress TrainingAction before dropping the reference.
        currentPoints?.clear()
        currentPoints = null
        invalidate()
    }

    /**
     * Moves the newest path onto undoRedoStack and appends TrainingAction(STATE_UNDO); return codes match
     * undo() but count what is left in completedPaths.
     */
    fun redo(): Int {
        if (completedPaths.size > 0) {
            val coloredPath = completedPaths.last()
            undoRedoStack.push(coloredPath)
            completedPaths.removeAt(completedPaths.lastIndex)
            pointData.add(
                TrainingAction(TrainingAction.STATE_UNDO)
            )
            // 将自己添加到当前保存的历史记录中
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
     * Uses a white background whatever the view shows and leaves out the live stroke; the view
     * needs a nonzero width and height for createBitmap.
     */
    fun getCanvasBitmap(): Bitmap {
        val bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        for (i in 0 until completedPaths.size) {
            val coloredPath = completedPaths[i]
            val width = when (coloredPath.width) {
                1 -> baseWidth
                2 -> baseWidth * 3.5f
                else -> baseWidth * 8
            }
            paint.color = coloredPath.color
            paint.strokeWidth = width
            canvas.drawPath(coloredPath, paint)
        }
        return bmp
    }

    /**
     * Fills no background, so whatever shows under the strokes comes from the view itself; the
     * live stroke is drawn last, on top.
     */
    override fun onDraw(canvas: Canvas) {
        for (i in 0 until completedPaths.size) {
            val coloredPath = completedPaths[i]
            val width = when (coloredPath.width) {
                1 -> baseWidth
                2 -> baseWidth * 3.5f
                else -> baseWidth * 8
            }
            paint.color = coloredPath.color
            paint.strokeWidth = width
            canvas?.drawPath(coloredPath, paint)
        }
        currentPath?.let {
            val width = when (it.width) {
                1 -> baseWidth
                2 -> baseWidth * 3.5f
                else -> baseWidth * 8
            }
            paint.color = it.color
            paint.strokeWidth = width
            canvas?.drawPath(it, paint)
        }
    }

    /**
     * Keeps no scaled copy and no session timer; each point's time is measured from its own
     * gesture's down time.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (finished) {
            return false
        }

        // Fires once after construction or clear(), on whichever event arrives first.
        if (firstTouch) {
            firstTouch = false
            listener?.onFirstTouch()
        }

        event?.let {
            if (it.action == MotionEvent.ACTION_DOWN) {
                currentPoints = TrainingAction(color,line)
                currentPoints?.add(Point(it.x, it.y, 0))
                currentPath = ColoredPath(color, line)
            } else if (it.action == MotionEvent.ACTION_UP || it.action == MotionEvent.ACTION_MOVE) {
                // Historical samples go in before the current position, so the points stay in time
                // order.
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

                // Guards against a MOVE or UP that arrives with no stroke open.
                if (currentPoints == null || currentPath == null) {
                    return true
                }
                // The whole path is rebuilt on each event, since new points shift the smoothed
                // tail.
                val newList =
                    smoothPoints(currentPoints as ArrayList<Point>, 5, 0f, false)

                currentPath?.reset()
                currentPath?.moveTo(newList[0].x, newList[0].y)
                if (newList.size > 1) {
                    for (i in 1 until newList.size) {
                        currentPath?.lineTo(newList[i].x, newList[i].y)
                    }
                } else {
                    // A single point becomes a zero-length segment, so a tap leaves a non-empty
                    // path.
                    currentPath?.lineTo(newList[0].x, newList[0].y)
                }
                invalidate()

                // Commit order: log entry, path, holders nulled, onStrokeEnd, then the redo
                // history is dropped.
                if (it.action == MotionEvent.ACTION_UP) {
                    pointData.add(currentPoints!!)
                    completedPaths.add(currentPath!!)
                    currentPoints = null
                    currentPath = null
                    listener?.onStrokeEnd()
                    undoRedoStack.clear()
                }
            }
        }
        return true
    }

}

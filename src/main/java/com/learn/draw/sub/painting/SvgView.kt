/*
 * Draws an SVG drawing as a sequence of steps and animates the camera and pen while each step is
 * traced. loadSvg builds an SvgPathDrawer whose path groups are the steps, and the whole drawing
 * is shown until nextStep is first called. Each nextStep first animates the parent PaintingView's
 * translation and scale to frame the current step (zoomToFit), then plays the step's line with the
 * SvgAnimator. When the step ends, registered BatchListeners get onBatch for it. percent, set
 * through setPercent, decides how much of the step's line onDraw shows, and pos feeds the pen
 * drawn by the grandparent ScaleChildFrameLayout. The view expects a PaintingView parent inside a
 * ScaleChildFrameLayout, because the casts in the zoom and draw code fail otherwise.
 */
package com.learn.draw.sub.painting

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.view.View
import app.prefs.PrefUtil
import com.learn.draw.sub.listener.BatchListener
import com.learn.draw.sub.export.SvgPathDrawer
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.learn.draw.sub.widget.SvgAnimator
import com.my.fast.scan.R

class SvgView(context: Context) : View(context) {
    private val mPaint = Paint()
    /**
     * Kept in a set, so adding the same listener twice notifies it once; the order of notification
     * is not defined.
     */
    private val mListeners = HashSet<BatchListener>()
    /**
     * Read once from the "tip_line" preference, which defaults to true; when it is false a step's
     * end is reported right after zooming, without tracing the line.
     */
    private val tipLine: Boolean

    //    the current line anim percent
    private var percent = 0.0f

    //    index of the sub path of the current step that is being drawn
    private var curPathIndex = 0

    //    the current line path
    private var mCurPath: Path? = null

    //    pen position at the end of the current line path
    internal var pos: FloatArray = FloatArray(2)
    /**
     * True after loadSvg: onDraw shows the full drawing, and the next nextStep starts at step 0
     * instead of advancing.
     */
    private var mReset = true
    /**
     * Set by finishAnimation and cleared by nextStep; while it is set, onDraw hides the partial
     * line and pen, and zoomToFit reports the step instead of animating it.
     */
    private var mIsCompleted = false
    /**
     * The latest zoom animation, shared by zoomToFit and zoomReset; nextStep checks it to decide
     * whether a step was interrupted.
     */
    private var animator: ValueAnimator? = null
    var curStepPos = 0
        private set
    var mHelper: SvgPathDrawer? = null

    //    the real user can play to position
    //    because of the line is already draw all before
    //    and user jump pos,so this variable record the real current user play position
    var actualUserPlayPos = 0
        private set

    /**
     * Stroke colour comes from the theme attribute svgLineColor and falls back to 0 (transparent)
     * when the attribute is missing.
     */
    init {
        val attrs = intArrayOf(R.attr.svgLineColor, R.attr.svgPenResId)
        val ta = context.obtainStyledAttributes(null, attrs)
        mPaint.color = ta.getColor(0, 0)
        ta.recycle()
        mPaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.svg_lines_width).toFloat()
        mPaint.style = Paint.Style.STROKE
        mPaint.isAntiAlias = true
        mPaint.strokeJoin = Paint.Join.ROUND
        mPaint.strokeCap = Paint.Cap.ROUND
        tipLine = PrefUtil.getBoolean(context, "tip_line", true)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Null until loadSvg has been called.
     */
    val paths: List<SvgPathDrawer.PathGroup>?
        get() = if (mHelper == null) null else mHelper!!.getPathsList()

    private fun cancelPathAnimation() {
        mPathAnimator.cancel()
    }

    /**
     * Moves the parent back to the layout's centred translation and scale over 500 ms; the
     * animated value runs from 1 to 0, so each property ends exactly at its target.
     */
    private fun zoomReset() {
        val parent = this.parent as PaintingView
        val view = parent.parent as ScaleChildFrameLayout
        val toY = view.childCenterTransY
        val toScale = view.childCenterScale
        val toX = view.childCenterTransX
        val dX: Float = parent.translationX - toX
        val dY: Float = parent.translationY - toY
        val dScale: Float = parent.scaleX - toScale
        animator = ValueAnimator.ofFloat(1.0f, 0.0f)
        animator?.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            val vX = toX + dX * value
            val vY = toY + dY * value
            val c = toScale + dScale * value
            parent.translationX = vX
            parent.translationY = vY
            parent.scaleX = c
            parent.scaleY = c
        }
        animator?.setDuration(500)
        animator?.start()
    }

    /**
     * Samples the current step's sub paths at every whole unit of length to find a bounding box,
     * then scales and moves the parent so the box fills 80% of the view, centred.
     */
    private fun zoomToFit() {
        if (mHelper == null) return
        val pg: SvgPathDrawer.PathGroup = mHelper!!.getPath(curStepPos)
        val temp = FloatArray(2)
        // The first point of sub path 0 seeds both the min and the max values.
        pg.getPath(0).measure.getPosTan(0f, temp, null)
        var minX = temp[0]
        var maxX = temp[0]
        var minY = temp[1]
        var maxY = temp[1]
        for (i in 0 until pg.getPathCount()) {
            val length = pg.getPath(i).length
            for (g in 0 until length.toInt()) {
                pg.getPath(i).measure.getPosTan(g.toFloat(), temp, null)

                // x value check max min
                if (minX > temp[0]) {
                    minX = temp[0]
                } else if (maxX < temp[0]) {
                    maxX = temp[0]
                }

                // y value check max min
                if (minY > temp[1]) {
                    minY = temp[1]
                } else if (maxY < temp[1]) {
                    maxY = temp[1]
                }
            }
        }
        val group = this.parent as PaintingView
        val aTX: Float = group.translationX
        val aTY: Float = group.translationY
        val aScale: Float = group.scaleX
        // The smaller of the two axis scales wins. Example: a 1000 x 800 view and a 200 x 100 box
        // give 4.0 and 6.4, so the scale is 4.0.
        var maxScaleX = group.width / (maxX - minX) * 0.8f
        val maxScaleY = group.height / (maxY - minY) * 0.8f
        if (maxScaleX >= maxScaleY) {
            maxScaleX = maxScaleY
        }
        // The scale is clamped to the range 1 to 6: a box scale of 0.8 becomes 1 and a scale of 16
        // becomes 6.
        var lastScale = 1f
        if (1f > maxScaleX) {
            lastScale = 1f
        } else if (maxScaleX < 6f) {
            lastScale = maxScaleX
        } else if (maxScaleX >= 6f) {
            lastScale = 6f
        }
        // Only the scale is animated as a difference from the start value; translations add the
        // full target offset instead.
        val dScale: Float = lastScale - aScale

        //   计算出当前平移的偏移值，即实际滑动图像需要平移的距离
        val transX: Float = (group.width - minX - maxX) / 2 * lastScale - group.translationX
        // At the end of the animation translationX equals (width - minX - maxX) / 2 * scale +
        // childCenterTransX, which puts the box centre at the view centre. Example: width 1000,
        // box 100..300 and scale 4 give 1200 plus the centring offset.
        val lastTransX: Float = transX + (group.parent as ScaleChildFrameLayout).childCenterTransX
        val transY: Float = (group.height - minY - maxY) / 2 * lastScale - group.translationY
        val lastTransY: Float = transY + (group.parent as ScaleChildFrameLayout).childCenterTransY
        animator = ValueAnimator.ofFloat(0f, 1f)
        animator?.addUpdateListener { animation ->
            val value = animation.animatedValue as Float

            //    translation
            group.translationX = aTX + lastTransX * value
            group.translationY = aTY + lastTransY * value
            val c: Float = aScale + dScale * value
            group.scaleX = c
            group.scaleY = c
        }
        // The end listener is removed by nextStep before cancelling, because cancelling an
        // Animator also fires onAnimationEnd.
        animator?.addListener(object : EmptyAnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                if (mIsCompleted || !tipLine) {
                    mResetCallback.onEnd()
                    return
                }
                startPathAnimation()
            }
        })
        animator?.setDuration(500)
        animator?.start()
    }

    /**
     * Does nothing once the view is detached. The duration is the integer square root of (step
     * length x parent scale), times 60 ms; a length of 400 at scale 4 gives sqrt(1600) = 40, so
     * 2400 ms.
     */
    private fun startPathAnimation() {
        if (getParent() == null) {
            return
        }
        mPathAnimator.setEndListener(mResetCallback).setStartDelay(100)
            .setDuration(
                Math.sqrt(
                    ((mHelper?.getPathsList()?.get(curStepPos)?.getTotalLength() ?: 0f) * (getParent() as View).getScaleY()).toDouble()
                ).toInt() * 60
            ).start()
    }

    //    build the part of the current step's lines that matches the percent
    private fun buildPartialPath() {
        // Converts percent into a length along the step, then walks the sub paths and subtracts
        // each full one until the remainder falls inside one sub path.
        val pathGroup = mHelper?.getPath(curStepPos)
        var length: Float = (pathGroup?.getTotalLength() ?: 0f) * percent
        curPathIndex = -1
        mCurPath = Path()
        mCurPath?.rewind()
        var offset = 0f
        // Example: sub path lengths 30, 50 and 20 with percent 0.5 give a length of 50; the first
        // pass keeps index 0 (50 > 30), and the second subtracts 30 and stops at index 1 with 20
        // left. Sub path 0 is then drawn in full, plus 20 units of sub path 1.
        do {
            curPathIndex++
            length -= offset
            offset = pathGroup?.getPathLength(curPathIndex) ?: 0f
        } while (length > offset && curPathIndex < (pathGroup?.getPathCount() ?: 0) - 1)
        // The index stops at the last sub path, so a length past the end is cut by PathMeasure to
        // that sub path's length.
        pathGroup?.getPath(curPathIndex)?.measure?.getSegment(0f, length, mCurPath, true)
        pathGroup?.getPath(curPathIndex)?.measure?.getPosTan(length, pos, null)
        // Adds a zero-length operation to the extracted segment without changing its shape.
        mCurPath?.rLineTo(0f, 0f)
    }

    /**
     * Runs when a step's line animation ends, or directly when it is skipped: it clears the
     * partial line and reports the finished step with the full list of steps.
     */
    private val mResetCallback: SvgAnimator.AnimationEndListener = object : SvgAnimator.AnimationEndListener() {
        override fun onEnd() {
            setPercent(0f)
            for (listener in mListeners) {
                listener.onBatch(if (mHelper == null) null else mHelper!!.getPathsList(), curStepPos)
            }
        }
    }
    /**
     * Created on first use, so it exists only after a step has been started, stopped or checked.
     */
    private val mPathAnimator by lazy {
        SvgAnimator(this)
    }

    fun addListener(listener: BatchListener) {
        mListeners.add(listener)
    }

    /**
     * Must be called after layout, because Bitmap.createBitmap throws for a zero width or height.
     * Every step is drawn with a dash pattern of 20 on, 10 off, 5 on, 10 off, in the thumLineColor
     * theme colour.
     */
    fun getPreViewSvgBitmap(): Bitmap? {
        if (mHelper == null) return null
        val tPaint = Paint()
        val attrs = intArrayOf(R.attr.thumLineColor)
        val ta = context.obtainStyledAttributes(null, attrs)
        tPaint.color = ta.getColor(0, 0)
        ta.recycle()
        tPaint.strokeWidth = mPaint.strokeWidth
        tPaint.style = Paint.Style.STROKE
        tPaint.isAntiAlias = true
        tPaint.strokeJoin = Paint.Join.ROUND
        tPaint.strokeCap = Paint.Cap.ROUND
        tPaint.pathEffect =
            DashPathEffect(floatArrayOf(20f, 10f, 5f, 10f), 0f)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val size = mHelper!!.mPaths.size
        for (i in 0 until size) {
            val pathGroup = mHelper!!.mPaths[i]
            for (j in 0 until pathGroup.getPathCount()) {
                canvas.drawPath(pathGroup.getPath(j).path, tPaint)
            }
        }
        return bitmap
    }

    /**
     * Replacing the helper does not stop running animations or reset curStepPos; the next nextStep
     * restarts at step 0 because mReset is set.
     */
    fun loadSvg(svgStr: String) {
        mHelper = SvgPathDrawer(context, svgStr)
        mReset = true
        curPathIndex = 0
    }

    /**
     *    检测用户实际播放位置是否小于 70%
     */
    fun isLowProgress(): Boolean {
        // Uses integer arithmetic. With 10 steps, position 6 gives 60 / 10 = 6 (low) and position
        // 7 gives 7 (not low); with 3 steps, position 2 gives 20 / 3 = 6 (low).
        return actualUserPlayPos * 10 / (mHelper?.getPathCount() ?: 1) < 7
    }

    /**
     * Both exits return true. On the last step it ends the whole play instead of advancing.
     */
    fun nextStep(): Boolean {
        mIsCompleted = false
        // Sets percent to 1 and rebuilds the current step's full path before the step changes.
        if (!mReset) setPercent(1f)
        if (mReset) {
            curStepPos = 0
            mReset = false
        } else {
            if (curStepPos >= (mHelper?.getPathCount() ?: 0) - 1) {
                // Worked out before anything is cancelled: a step that was still zooming or
                // tracing never reaches mResetCallback, so its onBatch must be sent here before
                // onComplete.
                var needCallback = false
                if (mPathAnimator.isRunning()) {
                    needCallback = true
                } else if (animator != null) {
                    needCallback = animator!!.isRunning()
                }
                if (mPathAnimator.isRunning()) {
                    mPathAnimator.cancel()
                    percent = 1f
                    invalidate()
                }
                // Listeners are removed first so the cancel does not start a path animation or
                // report the step a second time.
                if (animator != null && animator!!.isRunning()) {
                    animator!!.removeAllListeners()
                    animator!!.cancel()
                }
                zoomReset()
                (parent.parent as ScaleChildFrameLayout).hidePen()
                for (listener in mListeners) {
                    if (needCallback) {
                        listener.onBatch(if (mHelper == null) null else mHelper!!.getPathsList(), curStepPos)
                    }
                    listener.onComplete()
                }
                return true
            }
            // An interrupted middle step is reported to listeners now, because cancelling it means
            // its end callback never runs.
            if (mPathAnimator.isRunning() || animator != null && animator!!.isRunning()) {
                if (mPathAnimator.isRunning()) mPathAnimator.cancel()
                if (animator != null && animator!!.isRunning()) {
                    animator!!.removeAllListeners()
                    animator!!.cancel()
                }
                for (listener in mListeners) {
                    listener.onBatch(if (mHelper == null) null else mHelper!!.getPathsList(), curStepPos)
                }
            }
            curStepPos++
        }
        // The first step and each advanced step start with the zoom, whose end listener then
        // starts the line animation.
        zoomToFit()
        return true
    }

    fun stopPathAnimation() {
        if (mPathAnimator.isRunning()) {
            mPathAnimator.cancel()
        }
    }

    /**
     * While mReset is set, the whole drawing is shown with anti-aliasing and bitmap filtering
     * forced on. Otherwise, while percent is below 1, the finished sub paths of the current step
     * are drawn, followed by the partial line and the pen.
     */
    override fun onDraw(canvas: Canvas) {
        if (mHelper != null) {
            if (mReset) {
                canvas?.let { it.setDrawFilter(PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)) }
                mHelper!!.drawPaths(mPaint.color, canvas)
            } else if (percent != 1f) {
                // Exceptions from looking up a step or sub path are swallowed, so that path is
                // skipped and the rest of the frame is still drawn.
                for (i in 0 until curPathIndex) {
                    try {
                        canvas?.drawPath(mHelper!!.getPath(curStepPos).getPath(i).path, mPaint)
                    } catch (ignored: Exception) {
                    }
                }
                // At percent 0, or after finishAnimation, the pen is hidden instead of moved.
                if (percent != 0f && !mIsCompleted) {
                    if (canvas != null) canvas.drawPath(mCurPath!!, mPaint)
                    // Y becomes the pen's vertical position in the parent's scaled, translated
                    // space: mid - mid * scale + transY + pos[1] * scale.
                    val mid = (height / 2).toFloat()
                    val transY = (getParent() as View).translationY
                    var Y = mid - transY / (getParent() as View).scaleY
                    Y -= pos[1]
                    Y = mid - Y * (getParent() as View).scaleY
                    // The pen tilts from -90 degrees at the top of the view to -135 at the bottom.
                    // Example: height 1000, scale 1, no translation and a pen y of 500 give an
                    // angle of 22.5, so a rotation of -112.5.
                    val angle = Y / height * 45
                    (getParent().parent as ScaleChildFrameLayout).updatePen(pos[0], pos[1], -90 - angle)
                } else {
                    (getParent().parent as ScaleChildFrameLayout).hidePen()
                }
            }
        }
    }

    fun finishAnimation() {
        mIsCompleted = true
        // A cancelled step never reports its end, so the skipped step is reported here.
        if (mPathAnimator.isRunning()) {
            cancelPathAnimation()
            mResetCallback.onEnd()
        }
    }

    /**
     *    record user click current position data
     *    and set every line is draw line
     */
    fun setCurLinePos(pos: Int) {
        // Leaves normal display and marks the chosen step as current, so the next nextStep
        // advances from pos + 1. Listeners are told about pos right away, as if it had just
        // finished.
        mReset = false
        curPathIndex = 0
        curStepPos = pos
        actualUserPlayPos = pos
        for (listener in mListeners) {
            listener.onBatch(if (mHelper == null) null else mHelper!!.getPathsList(), curStepPos)
        }
    }

    /**
     * Rebuilds mCurPath, curPathIndex and pos for the new value before redrawing, so onDraw always
     * uses a path that matches percent.
     */
    fun setPercent(percent: Float) {
        this.percent = percent
        buildPartialPath()
        invalidate()
    }

    /**
     * Moves the recorded play position to the current step, so isLowProgress measures from there.
     */
    fun resetUserPlayPos() {
        actualUserPlayPos = curStepPos
    }
}

/*
 * Hosts a fixed-size square PaintingView that is fed single-finger touches and is panned and
 * zoomed by two-finger pinches, with a loupe and a pen image on top. Every touch is intercepted
 * here. Single-finger events are mapped from screen coordinates into the canvas's unscaled
 * coordinates using offsetX/offsetY and the canvas scale, then passed to PaintingView.handleTouch.
 * A second finger cancels that touch and starts a pinch that rescales and moves the canvas within
 * clamped bounds, unless it arrives after a 2-second hold. While showIndicator has the loupe
 * visible, touches only move the loupe, and a release after more than 200 ms reports the sampled
 * color to the CanvasTouchListener.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.learn.draw.sub.ViewSize
import com.learn.draw.sub.config.TouchHitTester
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.listener.CanvasTouchListener
import com.learn.draw.sub.view.IndicatorView
import com.my.fast.scan.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class ScaleChildFrameLayout : FrameLayout, Handler.Callback {

    /**
     * Added after dividing a screen coordinate by the canvas scale to give unscaled canvas
     * coordinates. These are recomputed only on a down inside the canvas and in showIndicator, so
     * toPoint and the loupe use the values from that moment.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    private var paintingView: PaintingView
    private var indicatorView: IndicatorView
    private var penImage: ImageView
    /**
     * Pan bounds for the canvas translation. They start from a screen-width guess and are replaced
     * once the first layout pass runs; during a pinch they are widened or narrowed by the scale
     * difference.
     */
    private var minTransX = 0f
    private var minTransY = 0f
    private var maxTransX = 0f
    private var maxTransY = 0f
    /**
     * The pinch baseline: scale, finger midpoint and translation captured on the first two-finger
     * move.
     */
    private var startScale = 0f
    private var maxScale = 0f
    private var minScale = 0f
    private var startTranslationX = 0f
    private var startTranslationY = 0f
    private var startMidX = 0f
    private var startMidY = 0f
    /**
     * The pinch anchor, stored as the midpoint's offset from the canvas center divided by the
     * start scale, i.e. in unscaled canvas units.
     */
    private var pivotX = 0f
    private var pivotY = 0f
    private var pinchStartDistance = 0.0
    private var isPinching = false
    /**
     * True while the painting view has accepted the current single-finger touch, so further moves
     * and the up are forwarded to it.
     */
    private var hasPendingTouch = false
    /**
     * Set by the delayed handler message 2000 ms after an accepted down; after that a second
     * finger no longer starts a pinch.
     */
    private var isHoldTimeout = false
    /**
     * Time of the last down in loupe mode, used on up to tell a quick tap (200 ms or less) from a
     * hold.
     */
    private var lastDownTime = 0L
    private var extractionListener: CanvasTouchListener? = null

    val viewsById = mutableMapOf<Int, View>()
    private val handler: Handler

    /**
     * The fitted scale and centering translations computed in the first layout pass and exposed
     * publicly.
     */
    var childCenterScale = 0f

    var childCenterTransY = 0f
    var childCenterTransX = 0f

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Zoom limits are expressed as multiples of the screen width over the canvas width: with a
        // 1080 px screen and a 1080 px canvas, minScale is 0.72 and maxScale is 6.
        var screenWidth = resources.displayMetrics.widthPixels * 0.72f
        minScale = screenWidth / ViewSize.viewWidth
        screenWidth = resources.displayMetrics.widthPixels * 6.0f
        maxScale = screenWidth / ViewSize.viewWidth
        handler = Handler(Looper.getMainLooper(), this)

        paintingView = PaintingView(context)
        paintingView.id = R.id.painting_view
        val viewWidth = ViewSize.viewWidth
        paintingView.layoutParams = LayoutParams(viewWidth, viewWidth)
        // Reads two theme attributes: index 0 is the canvas background color, defaulting to 0, and
        // index 1 is the pen drawable, falling back to hintpen_normal. The array is recycled once
        // both values have been read.
        val array = context.obtainStyledAttributes(null, intArrayOf(R.attr.canvasBg, R.attr.svgPenResId))
        paintingView.setBackgroundColor(array.getColor(0, 0))
        addView(paintingView)

        indicatorView = IndicatorView(context)
        indicatorView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(indicatorView)
        indicatorView.visibility = View.GONE

        penImage = ImageView(context)
        penImage.setImageResource(array.getResourceId(1, R.drawable.hintpen_normal))
        penImage.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(penImage)
        array.recycle()

        // The pen is measured up front so its pivot can be set before its first layout:
        // horizontally centered and 6% of its height from the top. updatePen rotates the image
        // around that pivot and places the pivot on the mapped point.
        penImage.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        penImage.pivotX = penImage.measuredWidth / 2.0f
        penImage.pivotY = penImage.measuredHeight * 0.06f
        penImage.visibility = View.GONE

        // Initial guess mixing pixels and scale: 1080 × (1 − 0.72) / 2 = 151.2 on a 1080 px screen
        // with minScale 0.72.
        val maxTranslation = resources.displayMetrics.widthPixels * (1.0f - minScale) / 2.0f
        maxTransX = maxTranslation
        minTransX = -maxTranslation
        maxTransY = maxTranslation
        minTransY = -maxTranslation

        // Once the real height is known, fit the canvas into the free area and recompute the pan bounds.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val screenWidth = resources.displayMetrics.widthPixels
                // Free height leaves a 36dp strip. The canvas is fitted to 96% of the smaller of
                // width and free height: with a 1080 px screen and a 1692 px free height, scale =
                // 1036.8 / 1080 = 0.96.
                val height = measuredHeight - resources.getDimensionPixelSize(R.dimen.dimen_36dp)
                val centerWidth = min(screenWidth, height) * 0.96f
                val viewSize = ViewSize
                val scale = centerWidth / viewSize.viewWidth
                // Pan bounds around the centered position. With a free height of 1692 and a canvas
                // of 1080: maxTransY = (1692 − 777.6) / 2 = 457.2 and minTransY = −457.2 + 612 =
                // 154.8.
                val maxTranslation = (height - minScale * viewSize.viewWidth) / 2.0f
                maxTransY = maxTranslation
                minTransY = -maxTranslation + (height - viewSize.viewWidth)
                val maxTranslationX = (screenWidth - minScale * viewSize.viewWidth)/2.0f
                maxTransX = maxTranslationX
                minTransX = -maxTranslationX + (screenWidth - viewSize.viewWidth)
                childCenterScale = scale
                childCenterTransY = (height - viewSize.viewWidth) / 2.0f
                childCenterTransX = (screenWidth - viewSize.viewWidth) / 2.0f
                paintingView.scaleX = scale
                paintingView.scaleY = scale
                // Scaling is about the view center, so these translations center an unscaled 1080
                // box in the free area, for example (1692 − 1080) / 2 = 306.
                paintingView.translationY = (height - viewSize.viewWidth) / 2.0f
                paintingView.translationX = (screenWidth - viewSize.viewWidth)/2.0f
                // The listener removes itself, so this fitting runs only on the first global
                // layout.
                viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })
    }

    /**
     * Performs the same setup as the two-argument constructor: scale limits, child views, pen
     * pivot and the one-shot layout fit.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        var screenWidth = resources.displayMetrics.widthPixels * 0.72f
        minScale = screenWidth / ViewSize.viewWidth
        screenWidth = resources.displayMetrics.widthPixels * 6.0f
        maxScale = screenWidth / ViewSize.viewWidth
        handler = Handler(Looper.getMainLooper(), this)

        paintingView = PaintingView(context)
        paintingView.id = R.id.painting_view
        val viewWidth = ViewSize.viewWidth
        paintingView.layoutParams = LayoutParams(viewWidth, viewWidth)
        val array = context.obtainStyledAttributes(null, intArrayOf(R.attr.canvasBg, R.attr.svgPenResId))
        paintingView.setBackgroundColor(array.getColor(0, 0))
        addView(paintingView)

        indicatorView = IndicatorView(context)
        indicatorView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(indicatorView)
        indicatorView.visibility = View.GONE

        penImage = ImageView(context)
        penImage.setImageResource(array.getResourceId(1, R.drawable.hintpen_normal))
        penImage.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(penImage)
        array.recycle()

        penImage.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        penImage.pivotX = penImage.measuredWidth / 2.0f
        penImage.pivotY = penImage.measuredHeight * 0.06f
        penImage.visibility = View.GONE

        val maxTranslation = resources.displayMetrics.widthPixels * (1.0f - minScale) / 2.0f
        maxTransX = maxTranslation
        minTransX = -maxTranslation
        maxTransY = maxTranslation
        minTransY = -maxTranslation

        // Once the real height is known, fit the canvas into the free area and recompute the pan bounds.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val screenWidth = resources.displayMetrics.widthPixels
                val height = measuredHeight - resources.getDimensionPixelSize(R.dimen.dimen_36dp)
                val centerWidth = min(screenWidth, height) * 0.96f
                val viewSize = ViewSize
                val scale = centerWidth / viewSize.viewWidth
                val maxTranslation = (height - minScale * viewSize.viewWidth) / 2.0f
                maxTransY = maxTranslation
                minTransY = -maxTranslation + (height - viewSize.viewWidth)
                val maxTranslationX = (screenWidth - minScale * viewSize.viewWidth)/2.0f
                maxTransX = maxTranslationX
                minTransX = -maxTranslationX + (screenWidth - viewSize.viewWidth)
                childCenterScale = scale
                childCenterTransY = (height - viewSize.viewWidth) / 2.0f
                childCenterTransX = (screenWidth - viewSize.viewWidth) / 2.0f
                paintingView.scaleX = scale
                paintingView.scaleY = scale
                paintingView.translationY = (height - viewSize.viewWidth) / 2.0f
                paintingView.translationX = (screenWidth - viewSize.viewWidth)/2.0f
                viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })
    }

    // Maps the event into the painting view's unscaled coordinates.
    private fun obtainAdjustedEvent(event: MotionEvent, isCancel: Boolean): MotionEvent {
        val downTime = event.downTime
        val eventTime = event.eventTime
        // With isCancel the action is replaced by ACTION_CANCEL. Only the first pointer's
        // coordinates are carried into the new event.
        val actionMasked = if (isCancel) MotionEvent.ACTION_CANCEL else event.action
        return MotionEvent.obtain(
            downTime,
            eventTime,
            actionMasked,
            event.x / paintingView.scaleX + offsetX,
            event.y / paintingView.scaleY + offsetY,
            event.metaState
        )
    }

    /**
     * Samples the canvas at the mapped point but positions the loupe at the raw screen point.
     */
    private fun updateIndicator(x: Float, y: Float) {
        val viewX = (x / paintingView.scaleX + offsetX).toInt()
        val viewY = (y / paintingView.scaleY + offsetY).toInt()
        val bitmap = paintingView.pickColor(viewX, viewY)
        indicatorView.setIndicator(bitmap, x, y)
    }

    /**
     * The painting view is measured from ViewSize.viewWidth alone, ignoring the parent specs, so
     * its unscaled size stays fixed and scale and translation do all the fitting.
     */
    override fun measureChild(child: View, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        if (child == paintingView) {
            val viewWidth = ViewSize.viewWidth
            child.measure(viewWidth, viewWidth)
        } else {
            super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
        }
    }

    /**
     * Uses the same mapping as touch events, with the offsets captured at the last down.
     */
    fun toPoint(viewX: Float, viewY: Float , time : Long): Point {
        return Point(viewX / paintingView.scaleX + offsetX,
            viewY / paintingView.scaleY + offsetY , time)
    }

    // Fired after a long hold; from then on a second finger no longer starts a pinch.
    override fun handleMessage(msg: Message): Boolean {
        isHoldTimeout = true
        return true
    }

    /**
     * Returning true for every event routes all touches to onTouchEvent, so children never see raw
     * events and the painting view gets only the remapped copies.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (indicatorView.visibility == View.VISIBLE) {
                    lastDownTime = System.currentTimeMillis()
                    updateIndicator(event.x, event.y)
                } else if (TouchHitTester.isTouchInside(paintingView, event)) {
                    // Inverse of a scale about the canvas center. With a width of 1080, a left of
                    // 0, a translation of 0 and a scale of 0.5, the offset is 540 − 1080 = −540,
                    // so a touch at x = 290 maps to 580 − 540 = 40.
                    offsetX = (paintingView.width / 2.0f) -
                            (paintingView.left + paintingView.translationX + (paintingView.width / 2.0f)) / paintingView.scaleX
                    offsetY = (paintingView.height / 2.0f) -
                            (paintingView.top + paintingView.translationY + (paintingView.height / 2.0f)) / paintingView.scaleY
                    hasPendingTouch = paintingView.handleTouch(obtainAdjustedEvent(event, false), event)
                }
                // Each down restarts the hold timer. Only a touch accepted by the painting view
                // arms it.
                handler.removeMessages(0)
                isHoldTimeout = false
                if (hasPendingTouch) {
                    handler.sendEmptyMessageDelayed(0, 2000L)
                }
                // onTouchActive is true on every down and false on every up, including in loupe
                // mode.
                extractionListener?.onTouchActive(true)
                // Claiming the down keeps the rest of the gesture coming to this layout.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // In loupe mode, moves only reposition the loupe and never reach the painting
                // view.
                if (indicatorView.visibility == View.VISIBLE) {
                    updateIndicator(event.x, event.y)
                    return false
                }
                if (event.pointerCount > 1 && !isHoldTimeout) {
                    if (hasPendingTouch) {
                        handler.removeMessages(0)
                        // A cancel copy is sent to the painting view before the pinch takes over
                        // the gesture.
                        paintingView.handleTouch(obtainAdjustedEvent(event, true), event)
                        hasPendingTouch = false
                    }
                    val dx = event.getX(0) - event.getX(1)
                    val dy = event.getY(0) - event.getY(1)
                    if (!isPinching) {
                        startScale = paintingView.scaleX
                        pinchStartDistance = sqrt((dx * dx + dy * dy).toDouble())
                        startMidX = (event.getX(0) + event.getX(1)) / 2.0f
                        startMidY = (event.getY(0) + event.getY(1)) / 2.0f
                        // The canvas center on screen is left + translation + half the width. The
                        // distance from the midpoint to that center is divided by startScale to
                        // get the pivot.
                        pivotX = (startMidX - (paintingView.translationX + (paintingView.width / 2.0f) + paintingView.left)) / startScale
                        pivotY = (startMidY - (paintingView.translationY + (paintingView.height / 2.0f) + paintingView.top)) / startScale
                        startTranslationX = paintingView.translationX
                        startTranslationY = paintingView.translationY
                        isPinching = true
                        // The listener hears onPinchStart once per pinch start.
                        extractionListener?.onPinchStart()
                    } else {
                        // The scale follows the ratio of finger distances: a start distance of
                        // 200, a current distance of 300 and a start scale of 1 give 1.5.
                        var newScale = (sqrt((dx * dx + dy * dy).toDouble()) / pinchStartDistance).toFloat() * startScale
                        if (newScale < minScale) {
                            newScale = minScale
                            // Hitting a limit clears isPinching, so the next move re-baselines at
                            // the clamped scale and onPinchStart fires again.
                            isPinching = false
                        } else if (newScale > maxScale) {
                            newScale = maxScale
                            isPinching = false
                        }
                        paintingView.scaleX = newScale
                        paintingView.scaleY = newScale
                        // Half the width change caused by scaling. It widens the pan range when
                        // zoomed in, for example 1080 × (2 − 1) / 2 = 540, and narrows it below
                        // scale 1.
                        val scaleDiff = paintingView.width * (newScale - 1) / 2.0f
                        var midX = (event.getX(0) + event.getX(1)) / 2.0f
                        // Despite its name, midY holds the candidate X translation and midY2 holds
                        // the candidate Y translation. The pivot term keeps the canvas point under
                        // the starting midpoint under the moving midpoint.
                        var midY = startTranslationX + (midX - startMidX) + pivotX * (startScale - newScale)
                        var midY2 = startTranslationY + ((event.getY(0) + event.getY(1)) / 2.0f - startMidY) +
                                pivotY * (startScale - newScale)
                        // midX and midY are reused here for the clamped X and Y translations.
                        midX = min(maxTransX + scaleDiff, max(midY, minTransX - scaleDiff))
                        midY = min(maxTransY + scaleDiff, max(midY2, minTransY - scaleDiff))
                        paintingView.translationX = midX
                        paintingView.translationY = midY
                    }
                    return true
                } else if (hasPendingTouch) {
                    paintingView.handleTouch(obtainAdjustedEvent(event, false), event)
                }
            }
            MotionEvent.ACTION_UP -> {
                // The listener is told the touch ended before either the loupe or the drawing
                // branch runs.
                extractionListener?.onTouchActive(false)
                if (indicatorView.visibility == View.VISIBLE) {
                    indicatorView.visibility = View.GONE
                    // A release 200 ms or less after the down only closes the loupe. A longer hold
                    // picks the color under the finger.
                    if (System.currentTimeMillis() - lastDownTime > 200L) {
                        val viewX = (event.x / paintingView.scaleX + offsetX).toInt()
                        val viewY = (event.y / paintingView.scaleY + offsetY).toInt()
                        // Releases that map outside the unscaled canvas are dropped without
                        // reporting a color.
                        if (viewX < 0 || viewX >= paintingView.width || viewY < 0 || viewY >= paintingView.height) {
                            return false
                        }
                        val bitmap = paintingView.pickColor(viewX, viewY)
                        extractionListener?.onColorPicked(bitmap)
                    }
                    return false
                }
                if (hasPendingTouch) {
                    paintingView.handleTouch(obtainAdjustedEvent(event, false), event)
                }
                // The delayed hold message is not removed here; the next down clears both the
                // message and the flag.
                hasPendingTouch = false
                isPinching = false
            }
        }
        return false
    }

    fun setExtractionColorListener(extractionColorListener: CanvasTouchListener) {
        extractionListener = extractionColorListener
    }

    /**
     * Offsets are refreshed from the current transform so that loupe touches map correctly without
     * a down inside the canvas.
     */
    fun showIndicator() {
        offsetX = (paintingView.width / 2.0f) -
                (paintingView.left + paintingView.translationX + (paintingView.width / 2.0f)) / paintingView.scaleX
        offsetY = (paintingView.height / 2.0f) -
                (paintingView.top + paintingView.translationY + (paintingView.height / 2.0f)) / paintingView.scaleY
        indicatorView.visibility = View.VISIBLE
        // The first sample is taken at this layout's center.
        updateIndicator(width / 2.0f, height / 2.0f)
    }

    fun updatePen(x: Float, y: Float, deg: Float) {
        if (penImage.visibility != View.VISIBLE) {
            penImage.visibility = View.VISIBLE
        }
        penImage.rotation = deg
        // This is the forward of the touch mapping. With a translation of 0, a width of 1080 and a
        // scale of 0.5, x = 40 lands at 540 + (−500 × 0.5) = 290, and then the pivot is
        // subtracted.
        penImage.translationX = (paintingView.translationX + (paintingView.width / 2.0f) +
                ((x - paintingView.width / 2.0f) * paintingView.scaleX)) - penImage.pivotX
        penImage.translationY = (paintingView.translationY + (paintingView.height / 2.0f) +
                ((y - paintingView.height / 2.0f) * paintingView.scaleY)) - penImage.pivotY
    }

    fun hidePen() {
        penImage.visibility = View.GONE
    }
}

/*
 * Plays a short ripple on a square overlay bitmap that reveals a placed bitmap outward from a
 * touch point. startRipple clears the overlay and creates a RippleAnimator, which starts itself.
 * Each frame renders a ripple SVG centred on the touch, masks it by the placed bitmap and clears
 * everything outside that bitmap's rectangle. A natural finish or a user stop passes the bitmap
 * and action to the listener, while a plain cancel only wipes the overlay.
 */
package com.learn.draw.sub.painting

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.View

import com.caverock.androidsvg.SVG
import com.learn.draw.sub.ViewSize
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.PosBitmap
import com.my.fast.scan.R

import kotlin.math.max
import kotlin.math.sqrt

class ColoringTopView(context: Context, size: Int) : View(context) {

    var bitmap: Bitmap? = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    var canvas: Canvas? = Canvas(bitmap!!)
    private var rippleAnimator: RippleAnimator? = null
    private var destroyed = false

    init {
        canvas?.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    /**
     * While true, each onDraw requests another draw, so the view redraws continuously. Setting it
     * to true starts this loop, and setting it to false ends it after the next draw.
     */
    var updateWithoutStop: Boolean = false
        set(invalidateWithoutStop) {
            field = invalidateWithoutStop
            if (invalidateWithoutStop) {
                invalidate()
            }
        }

    /**
     * The animator starts itself from its own init.
     */
    fun startRipple(x: Float, y: Float, posBitmap: PosBitmap, action: Action, listener: ColoringTopListener) {
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        rippleAnimator = RippleAnimator(x, y, posBitmap, action, listener)
    }

    fun clearCanvas() {
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        invalidate()
    }

    /**
     * Cancels without notifying the listener; onAnimationEnd clears the ripple.
     */
    fun cancelAnimation() {
        if (rippleAnimator?.isRunning == true) rippleAnimator?.cancel()
    }

    /**
     * Stops early but still notifies the listener, as a finished ripple would.
     */
    fun stopAnimation() {
        if (rippleAnimator?.isRunning == true) rippleAnimator?.stopByUser()
    }

    fun release() {
        rippleAnimator?.cancel()
        if (bitmap?.isRecycled == false) bitmap?.recycle()
        bitmap = null
        canvas = null
        rippleAnimator = null
        destroyed = true
    }

    override fun onDraw(canvas: Canvas) {
        bitmap?.let {
            canvas.drawBitmap(it, 0f, 0f, null)
        }
        if (updateWithoutStop) {
            invalidate()
        }
    }

    // ===================
    // Ripple animator
    // ===================

    inner class RippleAnimator(
        private val centerX: Float,
        private val centerY: Float,
        private val posBitmap: PosBitmap,
        private val action: Action, private val listener: ColoringTopListener
    ) :
        ValueAnimator(), ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

        private var cancelled = false
        private var userStopped = false

        /**
         * userStopped is set before cancel, so onAnimationEnd takes the listener branch.
         */
        fun stopByUser() {
            userStopped = true
            cancel()
        }

        override fun cancel() {
            cancelled = true
            super.cancel()
        }

        private val maxRadius: Float
        private val svg: SVG
        private val paint: Paint
        private val svgWidth: Float
        private val svgHeight: Float
        private val leftRect: Rect
        private val topRect: Rect
        private val rightRect: Rect
        private val bottomRect: Rect

        init {
            // maxRadius is three times the distance from the touch to the far corner of the
            // bitmap's rectangle. Example: a bitmap at (100,100) sized 200 by 100 and a touch at
            // (150,120) give 250 and 80, so about 262.5 times 3, or 787.5.
            val distToLeft = centerX - posBitmap.x
            val distToRight = posBitmap.x + posBitmap.bitmap.width - centerX
            val distToTop = centerY - posBitmap.y
            val distToBottom = posBitmap.y + posBitmap.bitmap.height - centerY
            val maxDistX = max(distToLeft, distToRight)
            val maxDistY = max(distToTop, distToBottom)
            maxRadius = 3f * sqrt(maxDistX * maxDistX + maxDistY * maxDistY) // 3 times size
            svg = SVG.getFromResource(resources, R.raw.ripple)
            paint = Paint()
            paint.style = Paint.Style.FILL
            paint.color = Color.BLACK
            svgWidth = svg.documentViewBox.width()
            svgHeight = svg.documentViewBox.height()
            // Together the four rectangles tile the whole overlay except the placed bitmap's
            // rectangle, in a pinwheel around it. ViewSize supplies the far edges when the overlay
            // bitmap is null.
            leftRect = Rect(
                0,
                0,
                posBitmap.x.toInt(),
                posBitmap.y.toInt() + posBitmap.bitmap.height
            )
            topRect = Rect(posBitmap.x.toInt(), 0, bitmap?.width ?: ViewSize.instance.size(), posBitmap.y.toInt())
            rightRect = Rect(
                posBitmap.x.toInt() + posBitmap.bitmap.width,
                posBitmap.y.toInt(),
                bitmap?.width ?: ViewSize.instance.size(),
                bitmap?.height ?: ViewSize.instance.size()
            )
            bottomRect = Rect(
                0,
                posBitmap.y.toInt() + posBitmap.bitmap.height,
                posBitmap.x.toInt() + posBitmap.bitmap.width,
                bitmap?.height ?: ViewSize.instance.size()
            )

            // Animates from 0.2 to 1 over 200 ms, so the ripple starts at a fifth of its full
            // width.
            setFloatValues(0.2f, 1f)
            addUpdateListener(this)
            addListener(this)
            duration = 200L
            start()
        }

        override fun onAnimationUpdate(animation: ValueAnimator) {
            val current = animation.animatedValue as Float
            // The rendered SVG width equals current times maxRadius; in the example above it grows
            // from about 157.5 to 787.5.
            val scale = current * maxRadius / svgWidth

            canvas?.save()
            canvas?.translate(centerX - svgWidth * scale / 2f, centerY - svgHeight * scale / 2f)
            canvas?.scale(scale, scale)
            canvas?.let { svg.renderToCanvas(it) }
            canvas?.restore()
            // clip the svg to the bitmap
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // SRC_IN keeps the bitmap's pixels only where the ripple has alpha, but it leaves
            // everything outside the bitmap's rectangle untouched, hence the clears below.
            canvas?.drawBitmap(posBitmap.bitmap, posBitmap.x, posBitmap.y, paint)
            // clear other area
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            canvas?.drawRect(leftRect, paint)
            canvas?.drawRect(rightRect, paint)
            canvas?.drawRect(topRect, paint)
            canvas?.drawRect(bottomRect, paint)
            postInvalidate()
        }

        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            // onAnimationEnd also runs after a cancel, so the flags decide the outcome. A plain
            // cancel wipes the overlay, while a natural end or a user stop calls the listener.
            if (cancelled && !userStopped) {
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                postInvalidate()
            } else {
                listener.onRippleFinished(posBitmap, action)
            }
        }

        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }

    interface ColoringTopListener {
        fun onRippleFinished(posBitmap: PosBitmap, action: Action)
    }
}

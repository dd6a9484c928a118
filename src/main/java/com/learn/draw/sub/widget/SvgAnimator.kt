package com.learn.draw.sub.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.learn.draw.sub.painting.SvgView

/**
 * Plays one guide step of an SvgView: drives its percent from 0 to 1 and reports the natural end.
 * A cancelled run never reports, so the view can send the step itself when it skips ahead.
 */
class SvgAnimator(private val view: SvgView) {

    abstract class AnimationEndListener {
        abstract fun onEnd()
    }

    private var endListener: AnimationEndListener? = null
    private var startDelay = 0L
    private var duration = 0L
    private var animator: ValueAnimator? = null

    fun setEndListener(listener: AnimationEndListener?): SvgAnimator {
        endListener = listener
        return this
    }

    fun setStartDelay(delay: Long): SvgAnimator {
        startDelay = delay
        return this
    }

    fun setDuration(duration: Int): SvgAnimator {
        this.duration = duration.toLong()
        return this
    }

    fun start() {
        cancel()
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
        valueAnimator.startDelay = startDelay
        valueAnimator.duration = duration
        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.addUpdateListener { view.setPercent(it.animatedValue as Float) }
        valueAnimator.addListener(object : EmptyAnimatorListener() {
            private var canceled = false

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (animator === animation) animator = null
                if (!canceled) endListener?.onEnd()
            }
        })
        animator = valueAnimator
        valueAnimator.start()
    }

    fun cancel() {
        animator?.cancel()
        animator = null
    }

    /** True from start() (its delay included) until the run ends or is cancelled. */
    fun isRunning(): Boolean = animator?.isStarted == true
}

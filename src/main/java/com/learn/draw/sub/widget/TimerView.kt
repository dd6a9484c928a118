/*
 * Shows a seconds countdown as the view's text. start creates a java.util.Timer whose
 * CountdownTask decrements remainingTime each second and posts message 1 to a main-thread Handler.
 * handleMessage then updates the text and marks the last five seconds. At zero it stops, calls the
 * listener and posts message 3 to slide the view out. The shared lock and the task identity check
 * keep an older task's ticks from changing the count.
 */
package com.learn.draw.sub.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.learn.draw.sub.listener.TimeUpListener
import java.util.Timer
import java.util.TimerTask

class TimerView : AppCompatTextView, Handler.Callback {

    companion object

    private var remainingTime: Int = 60
    private var stopped: Boolean = true
    private val uiHandler = Handler(Looper.getMainLooper(), this)
    private var timer: Timer? = null
    private var task: CountdownTask? = null
    var listener: TimeUpListener? = null
    private var totalSeconds: Int = 60

    constructor(context: Context) : super(context) {
        text = "$totalSeconds"
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        text = "$totalSeconds"
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        text = "$totalSeconds"
    }

    fun setTotalTime(totalTime: Int) {
        totalSeconds = totalTime
        text = "$totalTime"
    }

    /**
     * Disables the view and restores the count without starting it. The default argument reuses
     * the last total.
     */
    fun reset(time: Int = totalSeconds) {
        if (!stopped) {
            timer?.cancel()
        }
        isEnabled = false
        totalSeconds = time
        synchronized(this) {
            task = null
            remainingTime = time
        }
        text = "$time"
    }

    fun slide(enter: Boolean) {
        val from: Float
        val to: Float
        if (enter) {
            from = -width.toFloat()
            to = 0.0f
            reset()
        } else {
            from = 0.0f
            to = -width.toFloat()
            stop()
        }
        val animator = ObjectAnimator.ofFloat(this, "translationX", from, to)
            .apply {
                addListener(
                    object : EmptyAnimatorListener() {
                        override fun onAnimationStart(animation: Animator) {
                            visibility = VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            if (!enter)
                                // Only the exit animation hides the view at the end. Entering
                                // makes it visible from the first frame.
                                visibility = INVISIBLE
                        }
                    }
                )
            }
        animator.start()
    }

    fun start() {
        if (!stopped) {
            timer?.cancel()
        }
        isEnabled = true
        isSelected = false
        stopped = false
        synchronized(this) {
            task = null
            remainingTime = totalSeconds
        }
        text = "$remainingTime"
        // A cancelled Timer cannot schedule again, so each start creates a new one. The first tick
        // comes after one second, so 60 shows 59.
        timer = Timer()
        val countdownTask = CountdownTask()
        task = countdownTask
        timer?.schedule(countdownTask, 1000, 1000)
    }


    override fun handleMessage(msg: Message): Boolean {
        // 1: one second elapsed, 3: hide the view
        when (msg.what) {
            1 -> {
                if (remainingTime <= 0) {
                    stop()
                    listener?.onTimeUp()
                    // Message 3 arrives 200 ms later and slides the view out.
                    uiHandler.sendEmptyMessageDelayed(3, 200)
                } else if (remainingTime == 5) {
                    isSelected = true
                }
                // Pads single digits with a leading space, so 7 is shown as a space followed by 7.
                text = "${if (remainingTime < 10) " " else ""}$remainingTime"
            }
            3 -> {
                slide(false)
            }
        }
        return true
    }

    fun stop() {
        if (!stopped) {
            timer?.cancel()
        }
        stopped = true
    }

    private inner class CountdownTask : TimerTask() {
        override fun run() {
            synchronized(this@TimerView) {
                // A task replaced by a later start, or cleared by reset, no longer matches task.
                // It then stops counting even if its Timer fires again.
                if (!stopped && task === this) {
                    remainingTime--
                    uiHandler.sendEmptyMessage(1)
                }
            }
        }
    }
}

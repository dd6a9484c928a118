/*
 * Runs when the panel slide animation ends. It resets both views' offsets and then takes one of
 * two paths. The normal path unlocks painting touch and re-enables the skip button. The tutorial
 * path can show the first tutorial step once. Both paths then select the second child of the pen
 * bar.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.view.View

import app.prefs.PrefUtil

import com.learn.draw.sub.dialog.TutorialDialog
import com.learn.draw.sub.widget.EmptyAnimatorListener

/**
 * 面板动画结束：复位位移，按需显示教程，并点击画笔栏的第二个按钮
 */
class AnimationEndListener(private val topView: View, private val bottomView: View, private val fromTutorial: Boolean, private val activity: DrawActivity) : EmptyAnimatorListener() {
    override fun onAnimationEnd(animation: Animator) {
        topView.translationY = 0f
        bottomView.translationY = 0f
        if (!fromTutorial) {
            activity.paintingView?.isCloseTouch = false
            // The skip button is enabled 1000 ms later through the activity handler, and only if
            // the handler exists.
            activity.handler?.postDelayed({ enableToolButton(activity) }, 1000)
        } else {
            // The preference defaults to true, so the tutorial appears until a dismiss sets it
            // false.
            if (PrefUtil.getBoolean(activity, "show_tutorial", true)) {
                activity.skipModeButton?.also {
                    if (it.isSelected) {
                        activity.tutorialDialog = TutorialDialog(activity)
                        activity.tutorialDialog?.showStep(1)?.withDismissListener { dialog ->
                            PrefUtil.putBoolean(activity, "show_tutorial", false)
                            // Any pending message 1001 is removed before a new one is queued for
                            // 6000 ms, so repeated dismisses leave only one scheduled.
                            activity.handler?.removeMessages(1001)
                            activity.handler?.sendEmptyMessageDelayed(1001, 6000L)
                        }?.show()
                    }
                }
            }
        }
        // In tutorial mode a visible progress dialog stops the automatic pen selection below.
        if (fromTutorial) {
            if (activity.progressDialog?.isShowing == true) {
                return
            }
        }
        // This goes through the activity's own click handling. The argument is null when the pen
        // container is absent.
        activity.onClick(activity.penContainer?.getChildAt(1))
    }

    private fun enableToolButton(activity: DrawActivity) {
        activity.skipModeButton?.isEnabled = true
    }
}

package com.learn.draw.sub.widget;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener whose callbacks do nothing; users override only what they need.
 */
public class EmptyAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}

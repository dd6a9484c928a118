package com.ixtafen.feedback.internal;

import android.view.View;

/**
 * Slides the sections of a page. Position 1 = on screen, 2 = off to the right, 3 = off to the
 * left. Going forward a section comes in from the right, going backward from the left.
 */
final class PageTransitions {

    static void animateForward(View view, short position, int durationMs) {
        animate(view, position, durationMs, 1);
    }

    static void animateBackward(View view, short position, int durationMs) {
        animate(view, position, durationMs, -1);
    }

    private static void animate(View view, short position, int durationMs, int direction) {
        float width = view.getWidth();
        view.animate().cancel();
        if (position == 1) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setTranslationX(direction * width);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().translationX(0).setDuration(durationMs).start();
        } else {
            view.animate().translationX(position == 2 ? width : -width).setDuration(durationMs)
                    .withEndAction(() -> view.setVisibility(View.INVISIBLE)).start();
        }
    }
}

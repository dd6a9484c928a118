/*
 * Builds the rating dialog from its layout and wires its views in the constructor. The Rate button
 * ignores a zero rating; otherwise it dismisses, passes the whole-star level to the listener set
 * at that moment, and calls ReviewRequester.requestReview only when the level is above the
 * threshold. Builder holds threshold 3 and cancelable true by default; with threshold 3, four or
 * five stars go on to the review and one to three are only reported.
 */
package com.ixtafen.dialog.rate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;

import androidx.annotation.NonNull;

/**
 * Star rating prompt. "Rate" reports the chosen level; a level above the threshold goes on to
 * the in-app review (or the store page). Nothing is reported until a star is chosen.
 */
public class RateDialog extends Dialog {
    private final Activity activity;
    private final int threshold;
    private OnRateListener listener;

    public interface OnRateListener {
        void onRate(int level);
    }

    private RateDialog(@NonNull Activity activity, int threshold, boolean cancelable, String appKey, boolean showHand) {
        super(activity, R.style.IxtafenRateDialog);
        this.activity = activity;
        this.threshold = threshold;
        setContentView(R.layout.ixtafen_lib_rate_layout);
        setCancelable(cancelable);
        RatingBar ratingBar = findViewById(R.id.ratingBar);
        View hand = findViewById(R.id.ivHand);
        hand.setVisibility(showHand ? View.VISIBLE : View.GONE);
        // Any rating change hides the hand hint, whether it came from the user or not.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> hand.setVisibility(View.GONE));
        findViewById(R.id.ivClose).setOnClickListener(v -> dismiss());
        findViewById(R.id.btRate).setOnClickListener(v -> {
            // The cast drops a fraction, so a rating of 3.5 counts as level 3.
            int level = (int) ratingBar.getRating();
            if (level <= 0) {
                return;
            }
            dismiss();
            if (listener != null) {
                listener.onRate(level);
            }
            if (level > this.threshold) {
                ReviewRequester.requestReview(this.activity);
            }
        });
    }

    /**
     * The listener is read when Rate is clicked, so it may be set after build.
     */
    public RateDialog setOnRateListener(OnRateListener listener) {
        this.listener = listener;
        return this;
    }

    public static class Builder {
        private int threshold = 3;
        private boolean cancelable = true;

        public Builder setThreshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** showHand: show the pointing hand over the stars until one is chosen. */
        public RateDialog build(Activity activity, String appKey, boolean showHand) {
            return new RateDialog(activity, threshold, cancelable, appKey, showHand);
        }
    }
}

/*
 * Starts the Play in-app review flow for an activity. It falls back to RateFallback.showFallback
 * when either the request for review info or the launch of the flow reports failure. Both steps
 * run asynchronously through Task completion listeners, so requestReview returns before any review
 * UI appears or any fallback is shown.
 */
package com.ixtafen.dialog.rate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

class ReviewRequester {
    public static void requestReview(Activity activity) {
        // The in-app review flow is only used when the Tasks class can be found
        if(RateFallback.hasClass("com.google.android.gms.tasks.Task")){
            // Reached only when the class check passes; otherwise the method returns without
            // showing any review or fallback UI.
            ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if(task.isSuccessful()){
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(task1 -> {
                        // A successful launch ends here with no further action; only a failed
                        // launch goes to the fallback.
                        if(!task1.isSuccessful()){
                            RateFallback.showFallback(activity);
                        }
                    });
                }else {
                    RateFallback.showFallback(activity);
                }
            });
        }
    }

}

package com.ixtafen.feedback.internal;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import feedback.sdk.api.Feedback;

/**
 * The entry of the feedback flow: prepares the request, loads the types and shows the session.
 */
public final class FeedbackHelper {

    private FeedbackHelper() {
    }

    public static void showFeedback(FragmentActivity activity, String versionName, String appKey) {
        if (activity.getSupportFragmentManager().findFragmentByTag(ActiveSession.TAG) != null) {
            return;
        }
        FeedbackManager manager = FeedbackManager.getInstance();
        manager.initCache(activity);
        if (manager.getTypes().isEmpty()) {
            FeedbackOption.load(activity, manager.getTypes(), manager.getFallbackTypes());
        }
        FeedbackUploader.endpoint = activity.getSharedPreferences(FeedbackUploader.PREFS, Context.MODE_PRIVATE)
                .getString(FeedbackUploader.KEY_URL, null);
        // A request kept from an earlier, unsent form is reused with what it holds.
        FeedbackRequest request = manager.getRequest();
        if (request == null || !request.getAppId().equals(appKey)) {
            request = new FeedbackRequest(activity, appKey, versionName, "feedback");
            manager.setRequest(request);
        }
        ActiveSession session = new ActiveSession();
        session.submitter = new FeedbackSubmitter(null, new Feedback.Config(), appKey, request);
        manager.setMainPage(session);
        session.show(activity.getSupportFragmentManager(), ActiveSession.TAG);
    }
}

package com.ixtafen.feedback.internal;

import androidx.annotation.NonNull;

/**
 * A page of the feedback flow, inflated from its layout by the session.
 */
public interface FeedbackPage<T> {
    void onBind();

    @NonNull
    T getPage();

    int getLayoutId();
}

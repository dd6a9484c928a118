/*
 * Runs the upload of a FeedbackRequest and reports how it went. startSubmit swaps the submit
 * button for a loading view and queues submit on the worker thread; submit uploads, then posts the
 * success or failure display back to the UI thread. finish ends the flow: it cancels any pending
 * upload and, on success, releases the worker, may drop the shared request and passes resultCode
 * to the listener. resultCode stays 1 unless an upload succeeds, when it becomes 0.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import feedback.sdk.api.Feedback;

import com.ixtafen.android.feedback.R;
import com.ixtafen.android.telemetry.DeviceIdentifier;
import com.ixtafen.feedback.view.FeedbackAnimView;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Future;

public class FeedbackSubmitter {
    final TaskRunner worker = new TaskRunner();
    final Map<String, Bitmap> bitmapCache = FeedbackUtils.newCache(4);
    @NonNull
    final FeedbackRequest request;
    @NonNull
    public final Feedback.Config config;
    @NonNull
    final String appIdentifier;
    public int resultCode = 1;
    Future<?> pendingTask;
    @Nullable
    final Feedback.Listener listener;

    @NonNull
    final RetryState retryState = new RetryState();

    public FeedbackSubmitter(@Nullable Feedback.Listener listener, @NonNull Feedback.Config config, @NonNull String appIdentifier, @NonNull FeedbackRequest request) {
        this.listener = listener;
        this.config = config;
        this.appIdentifier = appIdentifier;
        this.request = request;
        // The config's extras are attached to the request here, so they go out as entries in its
        // details JSON.
        request.setExtraParams(config.getExtras());
    }

    private void showSuccess(FeedbackAnimView loadingView, Runnable onFinished) {
        loadingView.showSuccess();
        worker.postDelayed(1300, onFinished);
    }

    /**
     * Runs on the worker thread. On success it clears the manager's request, shows the success
     * animation and runs onFinished 1300 ms later. A false result or an IOException shows the
     * failure animation and a toast, and after 1200 ms brings back the submit button and hides the
     * loading view so the user can try again.
     */
    private void submit(boolean isAttachment, Context ctx, FeedbackAnimView loadingView, Runnable onFinished, Button submit) {
        try {
            String id = DeviceIdentifier.getInstance(ctx).id;
            if (FeedbackUploader.upload(retryState, request, isAttachment, id)) {
                resultCode = 0;
                FeedbackManager.getInstance().clearRequest();
                worker.runOnUiThread(() -> showSuccess(loadingView, onFinished));
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        worker.runOnUiThread(() -> {
            loadingView.showFailure();
            Toast.makeText(ctx, R.string.feedback_submit_failed, Toast.LENGTH_SHORT).show();
        });
        worker.postDelayed(1200, () -> {
            submit.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * A false success only cancels the pending upload. On success the manager keeps its request
     * only if the request has a type id, that type sends attachments, and there is a description
     * or at least one attachment; otherwise the request is dropped.
     */
    public void finish(boolean success) {
        cancelPending();
        if (!success) {
            return;
        }
        worker.release();
        if (request.getFeedbackTypeId() == null ||
                !request.isIncludeAttachments() ||
                (request.getDescription() == null && request.getAttachments().isEmpty())) {
            FeedbackManager.getInstance().setRequest(null);
        }
        if (listener != null) {
            listener.onResult(resultCode);
        }
    }

    /**
     * The field is cleared before cancelling so a second call does nothing; cancel(true)
     * interrupts the worker if the upload is already running.
     */
    void cancelPending() {
        Future<?> job = this.pendingTask;
        if (job != null) {
            this.pendingTask = null;
            job.cancel(true);
        }
    }

    void startSubmit(Button submit, FeedbackAnimView loadingView, Runnable onFinished, boolean isAttachment) {
        submit.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
        Context ctx = loadingView.getContext().getApplicationContext();
        // A request with no type is removed from the manager as soon as the upload is queued, not
        // after it completes.
        boolean uninstallGuide = request.getType() == null;
        pendingTask = worker.runInBackground(() -> submit(isAttachment, ctx, loadingView, onFinished, submit));
        if (uninstallGuide) {
            FeedbackManager.getInstance().setRequest(null);
        }
    }
}

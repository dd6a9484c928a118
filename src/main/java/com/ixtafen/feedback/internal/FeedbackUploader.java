/*
 * Sends one feedback request as a blocking HTTP POST to the configured endpoint and tracks
 * consecutive failures in the caller's RetryState. When no endpoint is set, upload returns false
 * and leaves the state untouched. Otherwise it reports whether the server answered with a success
 * status.
 */
package com.ixtafen.feedback.internal;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a request to the feedback endpoint, which comes from the setting "upload_url" in the
 * "feedback_settings" preferences (read when feedback opens). Without it nothing is sent.
 */
final class FeedbackUploader {
    static final String PREFS = "feedback_settings";
    static final String KEY_URL = "upload_url";

    /**
     * Written elsewhere and read by the uploading thread, hence volatile; null or empty disables
     * uploads.
     */
    static volatile String endpoint;

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    static boolean upload(RetryState state, FeedbackRequest request, boolean addAttachments, String userId) throws IOException {
        return upload(state, request, addAttachments, userId, false);
    }

    private static boolean upload(RetryState state, FeedbackRequest request, boolean addAttachments, String userId, boolean retried) throws IOException {
        // Read once, so a concurrent change cannot split the check from the request.
        String url = endpoint;
        if (url == null || url.isEmpty()) {
            return false;
        }
        Request httpRequest = new Request.Builder().url(url).post(request.buildBody(addAttachments, userId)).build();
        try (Response response = client.newCall(httpRequest).execute()) {
            boolean ok = response.isSuccessful();
            // A non-success status counts one failure and is not retried; a success clears the
            // count.
            state.failures = ok ? 0 : state.failures + 1;
            return ok;
        } catch (IOException e) {
            // Two network errors in a row add 2 to failures before the second is rethrown.
            state.failures++;
            if (!retried) {
                return upload(state, request, addAttachments, userId, true);
            }
            throw e;
        }
    }
}

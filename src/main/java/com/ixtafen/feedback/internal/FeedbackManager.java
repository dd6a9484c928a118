/*
 * Holds process-wide feedback state in one lazily created singleton: the feedback and fallback
 * option lists, the request being built, and weak references to the active session and tips
 * controller, so the manager never keeps those alive. Other classes reach this state through
 * getInstance. For example, the main controller reads the session from it, and the submitter
 * clears the request after a successful upload.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class FeedbackManager {

    private boolean initialized;
    String cachedText;

    private final List<FeedbackOption> types = new ArrayList<>();
    private final List<FeedbackOption> fallbackTypes = new ArrayList<>();

    private FeedbackRequest request;
    private WeakReference<ActiveSession> mainPageRef;
    private WeakReference<TipsController> pageRef;

    private FeedbackManager() {
    }

    /**
     * Deletes depth-first because File.delete removes a directory only once it is empty; failed
     * deletes are ignored.
     */
    private static void deleteRecursively(File dir) {
        if (!dir.exists()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File it : children) {
                if (it.isDirectory()) {
                    deleteRecursively(it);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    it.delete();
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }

    @NonNull
    public static FeedbackManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void clearRequest() {
        setRequest(null);
    }

    /**
     * Wipes the image directory only on the first call to this singleton, removing whatever images
     * it holds at that point.
     */
    void initCache(@NonNull Context ctx) {
        if (initialized) {
            return;
        }
        initialized = true;
        File dir = FeedbackUtils.getImageDir(ctx);
        deleteRecursively(dir);
    }

    @Nullable
    FeedbackRequest getRequest() {
        return request;
    }

    @Nullable
    ActiveSession getMainPage() {
        return mainPageRef == null ? null : mainPageRef.get();
    }

    @Nullable
    TipsController getPage() {
        return pageRef == null ? null : pageRef.get();
    }

    /**
     * Ready only when at least one option is loaded and a request exists; clearRequest makes this
     * false again.
     */
    public boolean isReady() {
        return !types.isEmpty() && request != null;
    }

    /**
     * Returns the live list, so callers fill or clear it in place.
     */
    @NonNull
    public List<FeedbackOption> getTypes() {
        return types;
    }

    @NonNull
    public List<FeedbackOption> getFallbackTypes() {
        return fallbackTypes;
    }

    void setRequest(@Nullable FeedbackRequest r) {
        request = r;
    }

    void setPage(@Nullable TipsController page) {
        pageRef = page == null ? null : new WeakReference<>(page);
    }

    void setMainPage(@Nullable ActiveSession page) {
        mainPageRef = page == null ? null : new WeakReference<>(page);
    }

    private static final class SingletonHolder {
        static final FeedbackManager INSTANCE = new FeedbackManager();
    }
}

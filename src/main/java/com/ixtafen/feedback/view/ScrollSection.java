package com.ixtafen.feedback.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

/**
 * A section of a page held by its scroll view.
 */
public class ScrollSection<T extends ViewGroup> {
    public final @NonNull T root;

    public ScrollSection(@NonNull T scrollView) {
        root = scrollView;
    }

    public View findView(@IdRes int id) {
        return root.findViewById(id);
    }
}

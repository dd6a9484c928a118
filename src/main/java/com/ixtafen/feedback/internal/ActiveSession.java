/*
 * Hosts the feedback pages as a full-screen DialogFragment, swapping one page view at a time into
 * a FrameLayout. FeedbackHelper sets submitter before showing it; pages then move on through
 * openType, proceed and submit, passing arguments through pageArgs, and a tips controller or
 * FeedbackDialog calls back through onSubmit, submitDescription, reveal and hide. Dismissal
 * finishes the submitter and clears the pages held by FeedbackManager. ImagePicker runs the system
 * picker and routes its result back through onActivityResult.
 */
package com.ixtafen.feedback.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;

import app.feedback.ui.SubmitListener;

import com.ixtafen.android.feedback.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the feedback pages in a full-screen dialog: start, main (form), tips, finish. It also
 * picks the screenshots and starts the submission.
 */
public final class ActiveSession extends DialogFragment implements SubmitListener {
    /**
     * FeedbackHelper looks this tag up and opens no second session while one is attached.
     */
    static final String TAG = "feedback_session";
    private static final int REQUEST_IMAGE = 0x7e1;

    FeedbackSubmitter submitter;
    final List<String> labels = new ArrayList<>();
    final List<String> reasons = new ArrayList<>();
    final ImagePicker imagePicker = new ImagePicker();
    /**
     * Arguments each page reads by its layout id through getPageArgs; an entry stays until it is
     * replaced.
     */
    private final SparseArray<Object> pageArgs = new SparseArray<>();
    private FrameLayout container;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FeedbackTheme);
        // A session rebuilt by the system has lost its submitter: close it.
        if (submitter == null) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        container.setBackgroundColor(FeedbackUtils.resolveColor(inflater.getContext(), android.R.attr.windowBackground, Color.WHITE));
        // Without a submitter the dialog is already being dismissed, so no page is shown.
        if (submitter != null) {
            showPage(FeedbackStartPage.layoutResId());
        }
        return container;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Each call drops the current page and inflates a new one, so only one page is live. The
     * layout's root view must be a FeedbackPage or the cast throws, and onBind runs only after the
     * view is attached.
     */
    private FeedbackPage<?> showPage(int layoutId) {
        container.removeAllViews();
        View view = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
        container.addView(view);
        View close = view.findViewById(R.id.feedback_close);
        if (close != null) {
            close.setOnClickListener(v -> onCancel());
        }
        FeedbackPage<?> page = (FeedbackPage<?>) view;
        page.onBind();
        return page;
    }

    Object getPageArgs(int layoutId) {
        return pageArgs.get(layoutId);
    }

    /** Opens the form page for a type: args {type, straight to the form, hide the indicator}. */
    void openType(FeedbackOption type, boolean immersive, boolean hideIndicator) {
        // Stored before showPage so the main page's onBind can already read them.
        pageArgs.put(FeedbackMainPage.layoutResId(), new Object[]{type, immersive, hideIndicator});
        showPage(FeedbackMainPage.layoutResId());
    }

    /** Goes on without a form: the tips page asks for a reason when there are any, else it submits. */
    void proceed() {
        FeedbackManager manager = FeedbackManager.getInstance();
        // With no fallback reasons loaded there is nothing to ask, so the upload starts at once.
        if (manager.getFallbackTypes().isEmpty()) {
            submit();
            return;
        }
        TipsController tips = new TipsController();
        tips.controller = submitter;
        tips.submitListener = this;
        tips.reasons = reasons;
        tips.normalColor = FeedbackUtils.resolveColor(container.getContext(), R.attr.feedbackTextPrimaryColor, Color.BLACK);
        tips.errorColor = FeedbackUtils.resolveColor(container.getContext(), R.attr.feedbackTextSecondaryColor, Color.GRAY);
        manager.setPage(tips);
        FeedbackTipsPage page = (FeedbackTipsPage) showPage(FeedbackTipsPage.layoutResId());
        // Set after showPage because the page view only exists once inflated.
        tips.page = page;
        page.submitButton.setOnClickListener(tips);
        page.userInput.addTextChangedListener(tips);
        // This replaces the close listener showPage set, so the close button on this page goes to
        // the tips controller instead of onCancel.
        page.findViewById(R.id.feedback_close).setOnClickListener(tips);
    }

    /** Shows the finish page and uploads; its button retries a failed upload or closes. */
    void submit() {
        // The dialog may have been hidden for a FeedbackDialog, so it is shown again first.
        reveal();
        FeedbackFinishPage page = (FeedbackFinishPage) showPage(FeedbackFinishPage.layoutResId());
        page.getFinishButton().setText(R.string.feedback_retry);
        page.getFinishButton().setOnClickListener(v -> {
            // A resultCode of 0 closes the session; any other value runs submit again, which
            // rebuilds the finish page and uploads anew.
            if (submitter.resultCode == 0) {
                close();
            } else {
                submit();
            }
        });
        // When the runnable runs, the button label turns to finish and the button is made visible;
        // until then it reads retry.
        submitter.startSubmit(page.getFinishButton(), page.getAnimView(), () -> {
            page.getFinishButton().setText(R.string.feedback_finish);
            page.getFinishButton().setVisibility(View.VISIBLE);
        }, false);
    }

    void hide() {
        if (getDialog() != null) {
            getDialog().hide();
        }
    }

    /** Shows the session again after a FeedbackDialog. */
    public void reveal() {
        if (getDialog() != null) {
            getDialog().show();
        }
    }

    /** Sends a description typed in a FeedbackDialog. */
    public void submitDescription(String description) {
        submitter.request.setDescription(description);
        submit();
    }

    private void close() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (submitter != null) {
            // Skipped for a rebuilt session dismissed in onCreate, whose submitter is null.
            submitter.finish(true);
        }
        // Clears the manager's references so the dismissed session and its tips page are not kept.
        FeedbackManager.getInstance().setMainPage(null);
        FeedbackManager.getInstance().setPage(null);
    }

    @Override
    public void onSubmit() {
        submit();
    }

    @Override
    public void onCancel() {
        close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_IMAGE) {
            // A cancelled pick or missing data passes null, which clears the pending callback
            // without calling it.
            imagePicker.onResult(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Picks one image with the system picker. */
    final class ImagePicker {
        private Consumer<Uri> pending;

        void pickImage(Consumer<Uri> onPicked, Runnable onDenied) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            try {
                // Stored before starting so the result can find it; a failed start clears it and
                // runs onDenied instead.
                pending = onPicked;
                startActivityForResult(intent, REQUEST_IMAGE);
            } catch (ActivityNotFoundException | IllegalStateException e) {
                pending = null;
                onDenied.run();
            }
        }

        void onResult(Uri uri) {
            Consumer<Uri> callback = pending;
            // Cleared before the callback runs so a repeated result cannot call it twice.
            pending = null;
            if (callback != null && uri != null) {
                callback.accept(uri);
            }
        }
    }
}

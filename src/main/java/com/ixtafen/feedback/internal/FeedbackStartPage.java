/*
 * A start page with up to four reason buttons, one per FeedbackManager type, where each tap
 * follows one of three paths depending on the type. onFinishInflate finds the buttons and
 * animation view, sets the animation to empty or content, and binds the reasons. onBind repeats
 * that binding. Binding does nothing unless a main-page session is active.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import feedback.sdk.api.FeedbackDialog;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.view.FeedbackAnimView;

public final class FeedbackStartPage extends RelativeLayout implements FeedbackPage<FeedbackStartPage> {

    static @LayoutRes
    int layoutResId() {
        return R.layout.feedback_page_start;
    }

    private Button[] reasonButtons;
    private FeedbackAnimView animView;

    public FeedbackStartPage(Context context) {
        super(context);
    }

    public FeedbackStartPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackStartPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fails fast with IllegalArgumentException for an absent id. The type is inferred from the
     * assignment target, so a mismatch appears as ClassCastException there.
     */
    private @NonNull
    <T extends View> T findRequiredView(@IdRes int id) {
        T view = findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("ID does not reference a View inside this View");
        }
        return view;
    }

    private void bindReasons() {
        FeedbackManager manager = FeedbackManager.getInstance();
        ActiveSession session = manager.getMainPage();
        if (session == null) {
            return;
        }

        // Types after the fourth get no button. Buttons left without a type keep their layout
        // visibility, because only buttons that are used are made VISIBLE.
        int i = 0;
        for (FeedbackOption type : manager.getTypes()) {
            Button button = reasonButtons[i];
            button.setVisibility(View.VISIBLE);
            button.setText(FeedbackUtils.getLabel(session.reasons, type.getName()));
            // A dialog type records the type, hides the session and opens FeedbackDialog. A direct
            // type records it and calls proceed. Any other type goes to openType, with getTypeFlag
            // passed for both flag arguments.
            button.setOnClickListener(v -> {
                if (type.hasDialog()) {
                    session.hide();
                    session.submitter.request.setFeedbackType(type.getKey(), type.getTypeFlag());
                    new FeedbackDialog(v.getContext(), session, session.submitter.config).show();
                } else if (type.isDirect()) {
                    session.submitter.request.setFeedbackType(type.getKey(), type.getTypeFlag());
                    session.proceed();
                } else {
                    session.openType(type, type.getTypeFlag(), type.getTypeFlag());
                }
            });
            if (++i >= reasonButtons.length) {
                break;
            }
        }

        // Only switches to content; with no types, the animation stays in the state
        // onFinishInflate gave it.
        if (!manager.getTypes().isEmpty()) {
            animView.showContent();
        }
    }

    @Override
    public void onBind() {
        bindReasons();
    }

    @Override
    public @NonNull FeedbackStartPage getPage() {
        return this;
    }

    @Override
    public int getLayoutId() {
        return layoutResId();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }

        reasonButtons = new Button[]{
                findRequiredView(R.id.feedback_reason_1),
                findRequiredView(R.id.feedback_reason_2),
                findRequiredView(R.id.feedback_reason_3),
                findRequiredView(R.id.feedback_reason_4)
        };
        animView = findRequiredView(R.id.feedback_start_anim);

        if (FeedbackManager.getInstance().getTypes().isEmpty()) {
            animView.showEmpty();
        } else {
            animView.showContent();
        }

        bindReasons();
    }

}

/*
 * A tips page with up to four radio buttons, one per fallback type from FeedbackManager, plus a
 * free-text field and a submit button. onFinishInflate finds the views, sets the animation to
 * empty or content, and binds them. bindReasons wires the controls to the TipsController returned
 * by manager.getPage(), and that controller also reads this page's package-visible fields
 * directly. The input and submit button are shown only when fallback types exist.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.view.FeedbackAnimView;

public class FeedbackTipsPage extends RelativeLayout implements FeedbackPage<FeedbackTipsPage> {

    static @LayoutRes
    int layoutResId() {
        return R.layout.feedback_page_tips;
    }

    /**
     * Package-private so TipsController can read them; all four stay null until onFinishInflate
     * runs, and in edit mode they stay null for good.
     */
    AppCompatRadioButton[] reasonButtons;
    FeedbackAnimView animView;
    EditText userInput;
    Button submitButton;

    public FeedbackTipsPage(Context context) {
        super(context);
    }

    public FeedbackTipsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackTipsPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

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
        TipsController controller = manager.getPage();
        // Without a controller nothing is wired, so every control keeps its layout state.
        if (controller == null) {
            return;
        }

        if (!manager.getFallbackTypes().isEmpty()) {
            userInput.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            // Each radio button's tag holds its type key, which the controller copies into the
            // request when that button is checked.
            userInput.setOnFocusChangeListener(controller);
            int i = 0;
            for (FeedbackOption type : manager.getFallbackTypes()) {
                RadioButton button = reasonButtons[i];
                button.setVisibility(View.VISIBLE);
                button.setText(FeedbackUtils.getLabel(controller.reasons, type.getName()));
                button.setOnCheckedChangeListener(controller);
                button.setTag(type.getKey());
                // At most four fallback types are shown; any extra types get no button.
                if (++i >= reasonButtons.length) {
                    break;
                }
            }

            animView.showContent();
        }
    }

    @Override
    public void onBind() {
        bindReasons();
    }

    @Override
    public @NonNull FeedbackTipsPage getPage() {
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

        reasonButtons = new AppCompatRadioButton[]{
                findRequiredView(R.id.feedback_reason_1),
                findRequiredView(R.id.feedback_reason_2),
                findRequiredView(R.id.feedback_reason_3),
                findRequiredView(R.id.feedback_reason_4)
        };
        animView = findRequiredView(R.id.feedback_tips_anim);
        userInput = findRequiredView(R.id.feedback_tips_user_input);
        submitButton = findRequiredView(R.id.feedback_submit);

        if (FeedbackManager.getInstance().getFallbackTypes().isEmpty()) {
            animView.showEmpty();
        } else {
            animView.showContent();
        }
        bindReasons();
    }

}

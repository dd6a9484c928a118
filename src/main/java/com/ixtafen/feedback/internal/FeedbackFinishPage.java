/*
 * A RelativeLayout page for the end of the feedback flow that exposes its finish button and
 * animation view to whatever drives it through FeedbackPage. Both child views are looked up once
 * in onFinishInflate, and the getters throw with a message if called before that. onBind does
 * nothing, and getPage returns the view itself.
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

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.view.FeedbackAnimView;

import java.util.Objects;

public class FeedbackFinishPage extends RelativeLayout implements FeedbackPage<FeedbackFinishPage> {

  static @LayoutRes
  int layoutResId() {
    return R.layout.feedback_page_finish;
  }

  private Button finishButton;
  private FeedbackAnimView animView;

  public FeedbackFinishPage(Context context) {
    super(context);
  }

  public FeedbackFinishPage(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FeedbackFinishPage(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * The cast is unchecked, so a view of the wrong type fails with ClassCastException at the
   * assignment, while a missing id throws NullPointerException.
   */
  @SuppressWarnings("unchecked")
  private @NonNull <T extends View> T findRequiredView(@IdRes int id) {
    View view = findViewById(id);
    return (T) Objects.requireNonNull(view, "View is null");
  }

  @Override
  public void onBind() {
  }

  @Override
  public @NonNull FeedbackFinishPage getPage() {
    return this;
  }

  public @NonNull FeedbackAnimView getAnimView() {
    return Objects.requireNonNull(animView, "Call must be after onFinishInflate.");
  }

  public @NonNull Button getFinishButton() {
    return Objects.requireNonNull(finishButton, "Call must be after onFinishInflate.");
  }

  @Override
  public int getLayoutId() {
    return layoutResId();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    finishButton = findRequiredView(R.id.feedback_finish_button);
    animView = findRequiredView(R.id.feedback_finish_anim);
  }

}

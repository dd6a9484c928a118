/*
 * Handles input on the tips page. It tracks whether a reason is chosen, enables submit when a
 * reason is chosen or text is typed, keeps the radio buttons mutually exclusive, and writes the
 * type and description into the submitter's request before calling onSubmit. Its fields are
 * assigned from outside, and page must be a FeedbackTipsPage because every handler casts it.
 */
package com.ixtafen.feedback.internal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import app.feedback.ui.SubmitListener;


import com.ixtafen.android.feedback.R;

import java.util.List;
import java.util.Objects;

public class TipsController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher, View.OnFocusChangeListener {

  List<String> reasons;
  FeedbackPage<?> page;
  int normalColor;
  int errorColor;
  /**
   * Set to true when a reason is checked; nothing in this class resets it.
   */
  private boolean hasSelection;

  FeedbackSubmitter controller;
  SubmitListener submitListener;

  void updateSubmitState() {
    FeedbackTipsPage typePage = (FeedbackTipsPage) page;
    typePage.submitButton.setEnabled(hasSelection || typePage.userInput.getText().length() > 0);
  }

  void close() {
    submitListener.onCancel();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.feedback_close) {
      close();
    } else if (id == R.id.feedback_submit) {
      FeedbackTipsPage typePage = (FeedbackTipsPage) page;
      // With no type chosen, submitting records "others" so the request always carries a type.
      if (controller.request.getFeedbackTypeId() == null) {
        controller.request.setFeedbackType("others", true);
      }
      String input = typePage.userInput.getText().toString();
      // Empty input becomes null here, whereas afterTextChanged stores the raw text, including "".
      controller.request.setDescription(input.isEmpty() ? null : input);
      Objects.requireNonNull(submitListener).onSubmit();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (!isChecked) {
      return;
    }

    FeedbackTipsPage typePage = (FeedbackTipsPage) page;
    if (typePage.userInput.isFocused()) {
      typePage.userInput.clearFocus();
      FeedbackUtils.hideKeyboard(typePage.userInput);
    }

    controller.request.setFeedbackType((String) buttonView.getTag(), true);
    hasSelection = true;
    updateSubmitState();

    // Unchecking the other buttons calls this method again with isChecked false, and those calls
    // return at the top.
    for (RadioButton button : typePage.reasonButtons) {
      if (button != buttonView) {
        button.setChecked(false);
      }
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (!(v instanceof EditText)) {
      return;
    }
    EditText editText = (EditText) v;
    editText.setTextColor(hasFocus ? normalColor : errorColor);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    String content = s.toString();
    updateSubmitState();
    controller.request.setDescription(content);
  }

}

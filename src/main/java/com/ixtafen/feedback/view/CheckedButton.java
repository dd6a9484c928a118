package com.ixtafen.feedback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that stays checked; the checked state is shown through the selected state of its
 * background.
 */
public class CheckedButton extends AppCompatButton implements Checkable {
    private boolean checked;

    public CheckedButton(Context context) {
        super(context);
    }

    public CheckedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}

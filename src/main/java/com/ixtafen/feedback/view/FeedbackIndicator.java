/*
 * Draws two side-by-side bars and highlights the one matching the current step; setCurrentState
 * redraws.
 */
package com.ixtafen.feedback.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two steps: 1 = choose the type, 2 = fill in the form. The current step is drawn filled.
 */
public class FeedbackIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentState = 1;

    public FeedbackIndicator(Context context) {
        super(context);
    }

    public FeedbackIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentState(int state) {
        currentState = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = getWidth() / 2f;
        // Each half is inset 4 px on both sides: at width 200, bar 1 spans 4 to 96 and bar 2 spans
        // 104 to 196. A state other than 1 or 2 leaves both bars grey.
        for (int i = 1; i <= 2; i++) {
            paint.setColor(i == currentState ? 0xFF1976D2 : 0xFFBDBDBD);
            canvas.drawRect((i - 1) * half + 4, 0, i * half - 4, getHeight(), paint);
        }
    }
}

/*
 * Draws a disc whose colour marks the current state. Each show or start method stores the state
 * name, sets it as the content description and triggers a redraw.
 */
package com.ixtafen.feedback.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the state of a feedback page: loading, success, failure, content or empty, as a coloured
 * disc (the state name is its content description).
 */
public class FeedbackAnimView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts in the content state, so nothing is drawn until another state is chosen.
     */
    private String state = "content";

    public FeedbackAnimView(Context context) {
        super(context);
    }

    public FeedbackAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setState(String state, int color) {
        this.state = state;
        paint.setColor(color);
        setContentDescription(state);
        invalidate();
    }

    public void startLoading() {
        setState("loading", Color.LTGRAY);
    }

    public void showSuccess() {
        setState("success", 0xFF388E3C);
    }

    public void showFailure() {
        setState("failure", 0xFFD32F2F);
    }

    public void showContent() {
        setState("content", Color.TRANSPARENT);
    }

    public void showEmpty() {
        setState("empty", 0xFFBDBDBD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The disc is centred and its radius is a third of the shorter side: a 90 by 60 view gets
        // radius 20 at 45, 30.
        if (!"content".equals(state)) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 3f, paint);
        }
    }
}

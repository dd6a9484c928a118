/*
 * A line brush that tries, once the stroke ends, to fit its points to a shape with ShapeFitter. On
 * a fit it clears the canvas and strokes the fitted path, rotated about the fit's centre. Without
 * a fit it keeps the freehand stroke and relabels the action as LineBrush. While the stroke is in
 * progress it draws like its base brush.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import com.learn.draw.sub.config.ShapeFitter
import com.learn.draw.sub.data.Action
import com.my.fast.scan.R

class GestureLineBrush(context: Context) : BaseBrush<Action>(context) {
    override fun createAction(): Action {
        return Action(GestureLineBrush::class.java.name)
    }

    private val strokeWidth: Float =
        context.resources.getDimensionPixelSize(R.dimen.dimen_1dp).toFloat()

    override fun isDotDrawn(): Boolean {
        return false
    }

    fun drawGesture(gesturePath: ShapeFitter.FitResult, canvas: Canvas?) {
        // A fresh paint per call, in the action colour and twice the 1dp width.
        val linePaint = Paint()
        linePaint.setColor(action.color)
        linePaint.setStyle(Paint.Style.STROKE)

        linePaint.setStrokeWidth(strokeWidth * 2)
        linePaint.setAntiAlias(true)
        linePaint.setStrokeJoin(Paint.Join.ROUND)
        linePaint.setStrokeCap(Paint.Cap.ROUND)
        canvas?.save()
        canvas?.rotate(
            gesturePath.angle,
            gesturePath.center.x,
            gesturePath.center.y
        )
        canvas?.drawPath(gesturePath.path, linePaint)
        canvas?.restore()
    }

    override fun drawStroke(canvas: Canvas?) {
        if (isEnded) {
            val gesturePath = ShapeFitter.fit(strokePoints)
            if (gesturePath == null) {
                super.drawStroke(canvas)

                // Records the action under LineBrush, so the kept freehand stroke is tied to that
                // brush rather than this one.
                action.brushName = (LineBrush::class.java.name)
            } else {
                // Clearing removes the freehand preview so only the fitted shape remains.
                canvas?.drawColor(0, PorterDuff.Mode.CLEAR)
                drawGesture(gesturePath, canvas)
                // Bounds come from the fit's bounds padded by strokeWidth, half the drawn
                // 2×strokeWidth line.
                minX = gesturePath.bounds.left - strokeWidth
                maxX = gesturePath.bounds.right + strokeWidth
                minY = gesturePath.bounds.top - strokeWidth
                maxY = gesturePath.bounds.bottom + strokeWidth
            }
        } else {
            super.drawStroke(canvas)
        }
    }

    override fun getDrawSpacing(): Float {
        return 1f
    }

    override fun getRadius(): Float {
        return strokeWidth
    }
}

/*
 * Draws and edits one HSV colour, held in an array that onDraw, the touch handler and getColor all
 * read. onSizeChanged lays out the six regions once the size is known. onTouchEvent picks a region
 * on the press and edits the array for the rest of the gesture, and changed repaints and reports
 * each new colour. setPrevColor seeds the array, so calling it replaces any colour being edited.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.learn.draw.sub.listener.ColorPickListener

/**
 * Colour picker of the palette dialog: a saturation/value square, a hue bar beside it and a row
 * below with the previous colour, the current one, the theme default (tap to take it) and the
 * eyedropper (tap reports onEyedropper). Every change of colour is reported through onColorChanged.
 */
class ColorPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    /**
     * Hue in degrees, then saturation and value from 0 to 1; this array alone holds the current
     * colour.
     */
    private val hsv = floatArrayOf(0f, 0f, 0f)
    private var prevColor = Color.BLACK
    private var defaultColor = Color.BLACK
    private var circleOnly = false
    private var listener: ColorPickListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private val svRect = RectF()
    private val hueRect = RectF()
    private val prevRect = RectF()
    private val currentRect = RectF()
    private val defaultRect = RectF()
    private val pickerRect = RectF()
    /**
     * Region chosen on ACTION_DOWN: 1 square, 2 hue bar, 3 default cell, 4 previous cell, 5
     * eyedropper, 0 none. Later events of the gesture keep using it even after the finger leaves
     * that region.
     */
    private var touchArea = 0

    fun setIndicatorCircleOnly(circleOnly: Boolean) {
        this.circleOnly = circleOnly
        invalidate()
    }

    fun setListener(listener: ColorPickListener?) {
        this.listener = listener
    }

    /** The colour being edited: shown as "previous" and taken as the starting point. */
    fun setPrevColor(color: Int) {
        prevColor = color
        Color.colorToHSV(color, hsv)
        invalidate()
    }

    fun setDefaultColor(color: Int) {
        defaultColor = color
        invalidate()
    }

    fun getColor(): Int = Color.HSVToColor(hsv)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val gap = 8 * density
        val rowHeight = 40 * density
        val hueWidth = 28 * density
        val top = h - rowHeight
        svRect.set(gap, gap, w - hueWidth - 2 * gap, top - gap)
        hueRect.set(w - hueWidth - gap, gap, w - gap, top - gap)
        // Four equal cells and five gaps share the bottom row. For w = 400 at density 1, each cell
        // is (400 - 40) / 4 = 90, giving previous 8–98, current 106–196, default 204–294 and
        // eyedropper 302–392.
        val cell = (w - 5 * gap) / 4f
        prevRect.set(gap, top, gap + cell, h - gap)
        currentRect.set(prevRect.right + gap, top, prevRect.right + gap + cell, h - gap)
        defaultRect.set(currentRect.right + gap, top, currentRect.right + gap + cell, h - gap)
        pickerRect.set(defaultRect.right + gap, top, w - gap, h - gap)
    }

    override fun onDraw(canvas: Canvas) {
        // Before the first layout the rectangles are empty and the gradients would have no extent.
        if (svRect.width() <= 0 || svRect.height() <= 0) return
        val hueColor = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        val saturation = LinearGradient(svRect.left, 0f, svRect.right, 0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP)
        val value = LinearGradient(0f, svRect.top, 0f, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP)
        paint.style = Paint.Style.FILL
        // Multiplying the vertical white-to-black gradient by the horizontal white-to-hue gradient
        // gives black along the bottom and the pure hue at the top right.
        paint.shader = ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY)
        canvas.drawRect(svRect, paint)
        // Seven stops at 0, 60, … 300 and again 0 degrees, so the bar starts and ends on red.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
        paint.shader = LinearGradient(0f, hueRect.top, 0f, hueRect.bottom, hues, null, Shader.TileMode.CLAMP)
        canvas.drawRect(hueRect, paint)
        paint.shader = null
        // Indicators: a ring on the square (plus a cross unless circle-only) and a bar on the hue.
        val x = svRect.left + hsv[1] * svRect.width()
        val y = svRect.top + (1f - hsv[2]) * svRect.height()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2 * density
        // The marker turns white over the darker half of the square so it stays visible.
        paint.color = if (hsv[2] > 0.5f) Color.BLACK else Color.WHITE
        canvas.drawCircle(x, y, 8 * density, paint)
        if (!circleOnly) {
            canvas.drawLine(x - 12 * density, y, x + 12 * density, y, paint)
            canvas.drawLine(x, y - 12 * density, x, y + 12 * density, paint)
        }
        val hy = hueRect.top + hsv[0] / 360f * hueRect.height()
        paint.color = Color.WHITE
        canvas.drawRect(hueRect.left, hy - 2 * density, hueRect.right, hy + 2 * density, paint)
        paint.style = Paint.Style.FILL
        paint.color = prevColor
        canvas.drawRect(prevRect, paint)
        paint.color = getColor()
        canvas.drawRect(currentRect, paint)
        paint.color = defaultColor
        canvas.drawRect(defaultRect, paint)
        // Eyedropper button: a grey key with a white drop.
        paint.color = Color.GRAY
        canvas.drawRoundRect(pickerRect, 6 * density, 6 * density, paint)
        paint.color = Color.WHITE
        canvas.drawCircle(pickerRect.centerX(), pickerRect.centerY(), pickerRect.height() / 4f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        if (event.action == MotionEvent.ACTION_DOWN) {
            touchArea = when {
                svRect.contains(x, y) -> 1
                hueRect.contains(x, y) -> 2
                defaultRect.contains(x, y) -> 3
                prevRect.contains(x, y) -> 4
                pickerRect.contains(x, y) -> 5
                else -> 0
            }
        }
        // A press on the current-colour cell or on a gap gives area 0, so the else branch returns
        // false and the view receives no more events of that gesture.
        when (touchArea) {
            1 -> {
                // Positions outside the square are clamped, so dragging past an edge pins the
                // colour there; x three quarters across gives saturation 0.75, and y at the top
                // gives value 1.
                hsv[1] = ((x - svRect.left) / svRect.width()).coerceIn(0f, 1f)
                hsv[2] = 1f - ((y - svRect.top) / svRect.height()).coerceIn(0f, 1f)
                changed()
            }
            2 -> {
                // Clamped to 0–1 of the bar height, then capped so the bottom edge gives 359.9
                // rather than 360.
                hsv[0] = (((y - hueRect.top) / hueRect.height()).coerceIn(0f, 1f) * 360f).coerceAtMost(359.9f)
                changed()
            }
            // These act on the release alone, with no check that the finger is still over the
            // cell.
            3, 4 -> if (event.action == MotionEvent.ACTION_UP) {
                Color.colorToHSV(if (touchArea == 3) defaultColor else prevColor, hsv)
                changed()
            }
            // Reported only if the release is still inside the key.
            5 -> if (event.action == MotionEvent.ACTION_UP && pickerRect.contains(x, y)) listener?.onEyedropper()
            else -> return false
        }
        return true
    }

    private fun changed() {
        invalidate()
        listener?.onColorChanged(getColor())
    }
}

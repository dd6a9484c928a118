/*
 * Extends the compat image view with a state-aware color tint and an optional width-based square
 * size. A ColorStateList tint, read from attributes or set with setColorFilter, is turned into a
 * color filter for the current drawable state and applied again whenever that state changes.
 * Measuring can replace the normal size with a square scaled to the screen width when the
 * adaptWidth attribute is set and ScreenSizeChecker.isLargeScreen returns false.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

import com.my.fast.scan.R
import com.learn.draw.sub.config.ScreenSizeChecker

open class TintImageView : AppCompatImageView {
    private var tint: ColorStateList? = null
    private var adaptWidth = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initAttributes(context, attrs, defStyle)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // The tint is read from styleable index 1 and adaptWidth from index 0, so these indices
        // must follow the attribute order declared for TintImageView.
        val a = context.obtainStyledAttributes(attrs, R.styleable.TintImageView, defStyle, 0)
        tint = a.getColorStateList(1)
        adaptWidth = a.getBoolean(0, false)
        a.recycle()
        tint?.let { applyTint() }
    }

    private fun applyTint() {
        // If no state in the list matches, the filter color is transparent.
        setColorFilter(tint!!.getColorForState(drawableState, Color.TRANSPARENT))
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Only stateful lists are applied again, since a single-color list gives the same filter
        // for every state.
        tint?.let { if (it.isStateful) applyTint() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val context = getContext()
        if (!ScreenSizeChecker.isLargeScreen(context) && adaptWidth) {
            val metrics = resources.displayMetrics
            val width = metrics.widthPixels
            val widthDp = width / metrics.density

            // On wide screens the icon is scaled to 38/360 of the screen width
            if (widthDp > 380f) {
                // Integer math: a 1080 px screen at density 2.625 is about 411 dp, so the view
                // becomes 1080 * 38 / 360 = 114 px square.
                val targetWidth = width * 38 / 360
                setMeasuredDimension(targetWidth, targetWidth)
            }
        }
    }

    /**
     * Storing the list here lets drawableStateChanged apply it again when the pressed or selected
     * state changes.
     */
    fun setColorFilter(tint: ColorStateList) {
        this.tint = tint
        super.setColorFilter(tint.getColorForState(drawableState, Color.TRANSPARENT))
    }
}

package com.learn.draw.sub.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView

class UnderLineText : TextView {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas?) {
        // This adds the underline flag to the existing paint flags. It is set on each draw
        // before the text is rendered.
        paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
        super.onDraw(canvas)
    }
}

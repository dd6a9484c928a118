/*
 * Draws a horizontal row of count dots centred across the canvas. The dot at selectedIndex is blue
 * and the rest are grey. setIndexAndCount updates both values and redraws. The constructors only
 * set up the paint, the dot radius and the spacing.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.my.fast.scan.R

class RadiosView : View {

    private var count: Int = 4
    private var selectedIndex: Int = 0
    private val paint = Paint()
    private val inactiveColor = Color.argb(255, 184, 184, 184)
    private val activeColor = Color.argb(255, 69, 165, 236)
    private var radius = 0.0f
    private var spacing = 0.0f

    constructor(context: Context?) : super(context) {
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        radius = resources.getDimensionPixelSize(R.dimen.dimen_3dp).toFloat()
        spacing = resources.getDimensionPixelSize(R.dimen.dimen_16dp).toFloat()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        radius = resources.getDimensionPixelSize(R.dimen.dimen_3dp).toFloat()
        spacing = resources.getDimensionPixelSize(R.dimen.dimen_16dp).toFloat()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        radius = resources.getDimensionPixelSize(R.dimen.dimen_3dp).toFloat()
        spacing = resources.getDimensionPixelSize(R.dimen.dimen_16dp).toFloat()
    }

    fun setIndexAndCount(index: Int, count: Int) {
        this.count = count
        this.selectedIndex = index
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas ?: return

        // Centres the row. With a 200 px canvas, 48 px spacing and 4 dots, startX is (200 - 144) /
        // 2 = 28, so the centres fall at 28, 76, 124 and 172.
        val startX = (canvas.width - spacing * (count - 1)) / 2.0f
        for (n in 0 until count) {
            // An index outside 0 until count leaves every dot grey, and a count of 0 draws
            // nothing.
            paint.color = if (n == selectedIndex) activeColor else inactiveColor
            // The centre y equals the radius, so the dots touch the top edge.
            canvas.drawCircle(startX + n * spacing, radius, radius, paint)
        }
    }
}

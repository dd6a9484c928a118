/*
 * A TextView that, when its direct parent is a CardView, sends background colour changes to the
 * card instead of painting its own background; with any other parent it behaves as usual.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.cardview.widget.CardView

class ADPlayButton : TextView {
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun setBackgroundColor(color: Int) {
        parent?.let {
            if (it is CardView) {
                it.setCardBackgroundColor(color)
                return
            }
        }
        super.setBackgroundColor(color)
    }
}

/*
 * Gives each RecyclerView item a spacing-sized gap on every side, and doubles the outer gap on the
 * first item's left and the last item's right.
 */
package com.learn.draw.sub.decoration

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.my.fast.scan.R

class SpacingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Read once when the decoration is built. Every offset below is one or two times this pixel
     * value.
     */
    private val spacing = context.resources.getDimensionPixelSize(R.dimen.dimen_4dp)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position: Int = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }

        // With spacing 8 px, item 0 gets left 16 and right 8, the last item gets left 8 and right
        // 16, and the rest get 8 and 8. A list with one item takes only this branch. With no
        // adapter the last-index check compares against -1 and never matches.
        if (position == 0) {
            outRect.left = spacing * 2
            outRect.right = spacing
        } else if (position == (parent.adapter?.itemCount ?: 0) - 1) {
            outRect.left = spacing
            outRect.right = spacing * 2
        } else {
            outRect.right = spacing
            outRect.left = spacing
        }
        outRect.bottom = spacing
        outRect.top = spacing
    }
}

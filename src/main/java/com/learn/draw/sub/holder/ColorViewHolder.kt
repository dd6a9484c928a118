/*
 * Binds a ColorItemView list row either to one color or to its setColorful mode, setting the type
 * before the content in both cases.
 */
package com.learn.draw.sub.holder

import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.view.ColorItemView

class ColorViewHolder(private val colorItemView: ColorItemView) : RecyclerView.ViewHolder(colorItemView) {

    fun bindColor(color: Int, type: Int) {
        // The tag lets code that has only the view reach this holder.
        colorItemView.tag = this
        colorItemView.setType(type)
        colorItemView.setColor(color)
    }

    fun bindColorful(type: Int) {
        colorItemView.tag = this
        colorItemView.setType(type)
        colorItemView.setColorful()
    }
}

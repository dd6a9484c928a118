/*
 * Binds a grid row showing a drawable, a selection overlay and an optional corner sticker. Each
 * call resets the selection state and sets the sticker for the given state, because recycled rows
 * keep their previous values.
 */
package com.learn.draw.sub.holder

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.my.fast.scan.R

class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val image = itemView.findViewById<ImageView>(R.id.img)
    private val selectedView = itemView.findViewById<View>(R.id.selected)
    private val stickerView = itemView.findViewById<ImageView>(R.id.sticker_state)

    fun bind(drawableId: Int, selected: Boolean, stickerState: Int) {
        itemView.tag = this
        image.isSelected = selected
        image.setImageResource(drawableId)
        // INVISIBLE rather than GONE keeps the overlay's layout space, so the row does not shift
        // when selection changes.
        selectedView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        // 0: no sticker, 1: ad sticker, 2: heart sticker
        when (stickerState) {
            0 -> {
                stickerView.visibility = View.INVISIBLE
            }
            1 -> {
                stickerView.visibility = View.VISIBLE
                stickerView.setImageResource(R.drawable.tag_ic_ad_stickers)
            }
            2 -> {
                stickerView.visibility = View.VISIBLE
                stickerView.setImageResource(R.drawable.tag_ic_heart_stickers)
            }
        }
    }
}

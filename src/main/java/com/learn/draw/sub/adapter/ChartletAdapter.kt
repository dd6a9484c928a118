package com.learn.draw.sub.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.listener.StickerLockListener
import com.learn.draw.sub.holder.ImageViewHolder
import com.learn.draw.sub.widget.ChartletEnum
import com.my.fast.scan.R

/**
 * stickerState is indexed by position, so it needs at least as many entries as ChartletEnum has
 * values.
 */
class ChartletAdapter(
        private val context: Context,
        private val stickerState: BooleanArray,
        private val stickerListener: StickerLockListener) : RecyclerView.Adapter<ImageViewHolder>(), View.OnClickListener {

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // Type 0 marks a sticker that can be selected right away.
        val type = if (stickerState[position]) 0 else ChartletEnum.values()[position].type
        holder.bind(ChartletEnum.values()[position].preId, position == selected, type)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val itemView = View.inflate(context, R.layout.item_chartlet, null)
        itemView.setOnClickListener(this)
        return ImageViewHolder(itemView)
    }

    override fun getItemCount(): Int = ChartletEnum.values().size

    override fun onClick(v: View?) {
        // This expects the ImageViewHolder to be stored as the item view's tag. Other tags are
        // ignored.
        val holder = v?.tag
        if (holder is ImageViewHolder) {
            val position = holder.adapterPosition
            // -1 means the holder has no adapter position at the moment.
            if (position == -1) return
            // Unlocked or type 0 stickers become selected. Type 1 calls onVideoStickerLocked, and every other
            // type calls onVipStickerLocked.
            if (stickerState[position] || ChartletEnum.values()[position].type == 0) {
                if (position != selected) {
                    selected = position
                    notifyDataSetChanged()
                }
            } else if (ChartletEnum.values()[position].type == 1) {
                stickerListener.onVideoStickerLocked(position)
            } else {
                stickerListener.onVipStickerLocked()
            }
        }
    }

    companion object ChartletStats {
        /**
         * The selection lives in the companion, so every adapter instance shares it and it
         * outlives any one adapter.
         */
        var selected = 0
    }
}

package com.learn.draw.sub.listener

interface ItemClickListener {
    /**
     * Receives the position of the tapped item.
     */
    fun onItemClick(position: Int)
}

package com.learn.draw.sub.listener

/**
 * onHover passes the target index; onRefresh carries no data.
 */
interface HoverListener {
    fun onHover(targetIndex: Int)

    fun onRefresh()
}

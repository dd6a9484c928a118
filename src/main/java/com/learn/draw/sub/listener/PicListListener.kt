package com.learn.draw.sub.listener

/**
 * Picture list callbacks: the tapped item position and the running scroll offset, as raw Ints.
 */
interface PicListListener {
    fun onItemClick(position: Int)

    fun onListScrolled(offset: Int)
}

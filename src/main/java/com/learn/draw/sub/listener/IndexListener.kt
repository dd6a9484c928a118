package com.learn.draw.sub.listener

interface IndexListener {
    /**
     * Receives the index after it changes.
     */
    fun onIndexChanged(index: Int)
}

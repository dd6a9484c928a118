package com.learn.draw.sub.listener

interface CountListener {
    /**
     * Receives the count after it changes.
     */
    fun onCountChanged(count: Int)
}

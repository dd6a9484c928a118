package com.learn.draw.sub.listener

interface Lockable {
    fun isLocked(action: Int): Boolean

    /**
     * The empty companion lets callers declare extension functions on Lockable.Companion.
     */
    companion object
}

package com.learn.draw.sub.listener

interface DialogActionListener {
    fun onDialogAction(action: Int): Boolean

    /**
     * The empty companion lets callers declare extension functions on DialogActionListener.Companion.
     */
    companion object
}

/*
 * Runs code on the main thread through one shared Handler bound to the main Looper. runOnMain
 * calls the block at once when already on the main thread and otherwise posts it to the singleton.
 * Messages reach handleMessage or their callback only while the paused flag is false.
 */
package com.ixtafen.event.core

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * MainHandler
 */
class MainHandler : Handler {

    private var paused = false

    constructor() : this(Looper.getMainLooper(), null)

    constructor(looper: Looper, callBack: Callback?) : super(looper, callBack) {

    }

    override fun dispatchMessage(msg: Message) {
        if (!paused) {
            super.dispatchMessage(msg)
        }
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
    }

    companion object {
        private val INSTANCE = MainHandler()

        fun runOnMain(callback: () -> Unit) {
            // Comparing Looper identity tells whether the caller is already on the main thread, so
            // no post is needed.
            if (Looper.getMainLooper() === Looper.myLooper()) {
                callback()
            } else {
                getInstance().post(callback)
            }
        }

        @JvmStatic
        fun getInstance(): MainHandler {
            return INSTANCE
        }
    }
}

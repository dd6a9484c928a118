/*
 * A Handler, on the main looper by default, whose dispatch can be suppressed, plus a shared
 * instance and helpers for running work on the main thread.
 */
package com.ixtafen.util

import android.os.Handler
import android.os.Looper
import android.os.Message

class MainHandler(looper: Looper, callBack: Handler.Callback?): Handler(looper, callBack) {
    constructor(): this(Looper.getMainLooper(), null)

    private var dispatchBlocked = false

    override fun dispatchMessage(msg: Message) {
        if (!dispatchBlocked) {
            super.dispatchMessage(msg)
        }
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
    }

    companion object {
        private val shared = MainHandler()
        fun getShared() = shared
        fun runOnMain(callback: () -> Unit) {
            // On the main thread the callback runs at once and synchronously; from any other
            // thread it is queued on the shared handler.
            if (Looper.getMainLooper() == Looper.myLooper()) callback()
            else getShared().post(callback)
        }

        fun postOnMainDelayed(runnable: Runnable, delay: Long) {
            getShared().postDelayed(runnable, delay)
        }
    }
}

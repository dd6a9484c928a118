package com.ironsource.environment.e

import android.os.Handler
import android.os.HandlerThread

/**
 * A background thread with its own handler; a() makes the handler once the thread has started.
 */
class b_2(name: String) : HandlerThread(name) {
    private var b: Handler? = null

    fun a() {
        b = Handler(looper)
    }

    fun a(action: Runnable, delayMillis: Long) {
        b?.postDelayed(action, delayMillis)
    }
}

/*
 * Routes Runnables either to a Handler on the main Looper, through b and the two-argument a, or to
 * the object in c, through c and the two-argument b.
 */
package com.ironsource.environment.e

import android.os.Handler
import android.os.Looper

/**
 * Posts [Runnable]s to the main thread or to a single shared background thread.
 */
object c_2 {
    private val b = Handler(Looper.getMainLooper())
    private val c = b_2("background").apply {
        start()
        a()
    }

    fun b(action: Runnable) {
        a(action, 0L)
    }

    @JvmStatic
    fun a(action: Runnable, delayMillis: Long) {
        b.postDelayed(action, delayMillis)
    }

    @JvmStatic
    fun a(action: Runnable) {
        // This cancels only posts waiting on the main Handler; work handed to c is not touched.
        b.removeCallbacks(action)
    }

    fun c(action: Runnable) {
        b(action, 0L)
    }

    @JvmStatic
    fun b(action: Runnable, delayMillis: Long) {
        c.a(action, delayMillis)
    }

}

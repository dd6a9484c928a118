package com.draratix.android.sdk.webtraffic

import android.os.SystemClock

/**
 * A timer that can be paused and resumed; only the time spent running is counted.
 *
 * @property elapsedRealTime a function to get the elapsed time since the device booted
 */
internal class b_2(private val elapsedRealTime: () -> Long = { SystemClock.elapsedRealtime() }) : c_2 {
    private var c = false
    private var d = 0L
    private var b = 0L

    override fun b() {
        if (!c) {
            c = true
            d = elapsedRealTime()
        }
    }

    override fun a() {
        if (c) {
            c = false
            // c is cleared first so c() returns only the stored total. E.g. 500 stored, resumed at
            // 1000 and paused at 1300 gives 800.
            b = c() + (elapsedRealTime() - d)
        }
    }

    override fun c(): Long =
        if (c) b + (elapsedRealTime() - d) else b
}

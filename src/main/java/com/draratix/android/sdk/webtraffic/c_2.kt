package com.draratix.android.sdk.webtraffic

/**
 * A stopwatch: b() starts or resumes, a() pauses, c() gives the time counted so far.
 */
internal interface c_2 {
    fun b()

    fun a()

    fun c(): Long
}

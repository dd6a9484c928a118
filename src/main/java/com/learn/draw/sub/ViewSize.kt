/*
 * Exposes one stored view width through several equivalent accessors, all of which read the same
 * PrefField.
 */
package com.learn.draw.sub

import app.prefs.PrefField

object ViewSize {

    fun getViewWidth(): Int = widthField.get()

    @get:JvmName("viewWidth")
    val viewWidth: Int
        get() = getViewWidth()

    fun getSize(): Int = getViewWidth()

    fun size(): Int = getViewWidth()

    val instance: ViewSize
        get() = this

    /**
     * Stored under "view_width"; the lambda takes the screen width but never below 1080, so a
     * 720-pixel screen yields 1080.
     */
    private val widthField: PrefField<Int> = PrefField(
            App.instances,
            "view_width",
            1080,
    ) { App.instances.resources.displayMetrics.widthPixels.coerceAtLeast(1080) }
}

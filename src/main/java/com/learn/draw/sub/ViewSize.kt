package com.learn.draw.sub

import app.prefs.PrefField

object ViewSize {

    fun getViewWidth(): Int = viewWidth.get()

    private val viewWidth: PrefField<Int> = PrefField(
            App.instances,
            "view_width",
            1080,
    ) { App.instances.resources.displayMetrics.widthPixels.coerceAtLeast(1080) }
}

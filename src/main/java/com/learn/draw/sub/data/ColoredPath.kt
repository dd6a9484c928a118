/*
 * An android.graphics.Path that also carries a color and an integer width.
 */
package com.learn.draw.sub.data

import android.graphics.Path

class ColoredPath(
    val color: Int,
    val width: Int
) : Path()

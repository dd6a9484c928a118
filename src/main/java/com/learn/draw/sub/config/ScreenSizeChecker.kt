/*
 * Reports whether the screen-size class is large or extra large by masking screenLayout's size
 * bits.
 */
package com.learn.draw.sub.config

import android.content.Context
import android.content.res.Configuration

object ScreenSizeChecker {

    fun isLargeScreen(context: Context): Boolean {
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}

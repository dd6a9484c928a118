package com.ixtafen.util

import android.content.Context
import java.util.TimeZone

object DateUtil {
    private const val DAY_MS = 86400000L

    /**
     * Local day number since the epoch: the form visible_date is stored in.
     */
    @JvmStatic
    fun toDay(time: Long): Int = ((time + TimeZone.getDefault().getOffset(time)) / DAY_MS).toInt()

    @JvmStatic
    fun getToday(context: Context): Int = toDay(System.currentTimeMillis())
}

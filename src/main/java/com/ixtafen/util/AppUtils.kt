package com.ixtafen.util

import android.content.Context
import com.ixtafen.lib.core.CoreSdk
import com.ixtafen.pool.AppPool
import com.ixtafen.pool.prefs.PrefsStore

object AppUtils {

    /**
     * The app's version code, or 0 when the package cannot be read.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: Exception) {
        0
    }

    @JvmStatic
    fun getVersionCode(): Int = AppPool.getApplication()?.let { getVersionCode(it) } ?: 0

    /**
     * Records the install channel: the first one seen is kept as "first_channel", the latest as
     * "channel" (at start only when none is stored yet, unless overwrite), and the SDK config
     * follows it. The listener gets the channel that is now current.
     */
    @JvmStatic
    fun handleChannel(
        context: Context,
        isStart: Boolean,
        channel: String?,
        overwrite: Boolean,
        source: String?,
        listener: ((String) -> Unit)?
    ) {
        if (channel.isNullOrEmpty()) return
        if (PrefsStore.getString("first_channel", "").isEmpty()) {
            PrefsStore.putDefaultValue("first_channel", channel)
        }
        val stored = PrefsStore.getString("channel", "")
        val current = if (!isStart || overwrite || stored.isEmpty()) channel else stored
        if (current != stored) {
            PrefsStore.putDefaultValue("channel", current)
        }
        CoreSdk.getConfig().setChannel(current)
        listener?.invoke(current)
    }
}

package com.ixtafen.util

import com.ixtafen.pool.prefs.PrefsStore

/**
 * The app version code saved at the end of the last start, to tell an upgrade from a new install.
 */
object VersionUtil {
    private const val KEY = "saved_version_code"

    /**
     * 0 when no version was saved yet (a new install).
     */
    @JvmStatic
    fun getSavedVersion(): Int = PrefsStore.getInt(KEY, 0)

    @JvmStatic
    fun getCurrentVersion(): Int = AppUtils.getVersionCode()

    @JvmStatic
    fun saveVersion() {
        PrefsStore.putDefaultValue(KEY, getCurrentVersion())
    }
}

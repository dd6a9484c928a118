/*
 * Records which library version code is running and which ran before, in the private
 * "ew_analytics_event" preferences. init must run before saveVersions or getLastVersion. It sets
 * the current code, reads the stored code, and sorts the run into first install, changed version
 * or same version. It also keeps a bitset of seen version codes, 64 per stored long. saveVersions
 * then writes the first and current codes, or nothing when the version is unchanged.
 */
package com.ixtafen.event.core

import android.content.Context
import android.content.SharedPreferences

object VersionManager {
    private var lastVersion = 0
    private var currentVersion = 0
    private var firstVersion = 0
    private var isFirstRun = false
    lateinit var versionName: String
    private var versionBits = longArrayOf(0)

    private fun saveVersionBits(editor: SharedPreferences.Editor) {
        // The code picks a long slot and a bit within it: for 56, index 0 and offset 56, so bit 55
        // of slot 0 is set.
        val index = currentVersion / 64
        val offset = currentVersion % 64
        if (index < versionBits.size) {
            versionBits[index] = versionBits[index] or (1L shl (offset - 1))
            editor.putLong("lib_version_codes$index", versionBits[index])
        }
        editor.apply()
    }

    private fun loadVersionBits(preferences: SharedPreferences, editor: SharedPreferences.Editor) {
        // The count is rounded up to whole longs: (56 + 63) / 64 = 1 slot.
        val size = (currentVersion + 63) / 64
        versionBits = LongArray(size)
        for (index in 0 until size) {
            if (preferences.contains("lib_version_codes$index")) {
                versionBits[index] = preferences.getLong("lib_version_codes$index", 0)
            } else {
                editor.putLong("lib_version_codes$index", 0)
            }
        }
    }

    /**
     * 保存只当前版本
     */
    fun saveVersions(context: Context) {
        val preferences = context.getSharedPreferences("ew_analytics_event", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // A first run stores both the first and the current code. A changed version updates only
        // the current code, so libFirstVersion keeps the original install.
        if (isFirstRun) {
            editor.putInt("libFirstVersion", firstVersion)
            editor.putInt("libCurrentVersion", currentVersion)
        } else if (currentVersion != lastVersion) {
            editor.putInt("libCurrentVersion", currentVersion)
        } else {
            return
        }
        editor.apply()
    }

    fun getLastVersion(): Int {
        return lastVersion
    }

    fun init(context: Context) {
        currentVersion = 56
        versionName = "2.0.6"
        // 开始版本读取
        val preferences = context.getSharedPreferences("ew_analytics_event", Context.MODE_PRIVATE)
        // -1 means no code was ever stored, which marks this as a first run.
        val oldCodes = preferences.getInt("libCurrentVersion", -1)
        val editor = preferences.edit()
        loadVersionBits(preferences, editor)
        if (oldCodes == -1) {
            isFirstRun = true
            lastVersion = currentVersion
            firstVersion = lastVersion
            saveVersionBits(editor)
        } else if (oldCodes != currentVersion) {
            isFirstRun = false
            lastVersion = oldCodes
            // If libFirstVersion is absent, the previously stored code stands in as the first
            // version.
            val first = preferences.getInt("libFirstVersion", lastVersion)
            firstVersion = first
            saveVersionBits(editor)
        } else {
            isFirstRun = false
            lastVersion = currentVersion
            val first = preferences.getInt("libFirstVersion", lastVersion)
            firstVersion = first
        }
    }
}

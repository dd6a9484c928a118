/*
 * Backs one cache entry, keyed by stateValue.key, with the "debugger_info" preferences: load reads
 * the stored value once and offers it at loaded priority, and store writes the current value back
 * or removes the key when it is null.
 */
package com.ixtafen.debugger.store

import com.ixtafen.pool.CacheEntry
import com.ixtafen.pool.prefs.PrefsStore
import com.ixtafen.pool.proxy.ValueProxy

internal class PreferenceEntry : ValueProxy<String, Any?>() {

    private fun readPreference(): Any? {
        PrefsStore.getPreferences("debugger_info")?.run {
            if (contains(stateValue.key)) {
                return all?.get(stateValue.key)
            }
        }
        return null
    }

    override fun load() {
        // MASK_FETCHED marks the entry as already read from the preferences
        if (stateValue.hasFlag(CacheEntry.MASK_FETCHED)) {
            return
        }

        val preference = readPreference()
        if (preference != null) {
            offer(preference, ValueProxy.PRIORITY_LOADED)
        }
        // The flag is set even when nothing was found, so a missing key is not read again.
        stateValue.addFlag(CacheEntry.MASK_FETCHED)
    }

    override fun store() {
        val value = peekValue()
        PrefsStore.getPreferences("debugger_info")?.edit()?.apply {
            val key = stateValue.key
            if (value == null) {
                remove(key)
            } else when (value) {
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                is Long -> putLong(key, value)
                is String -> putString(key, value)
            }
            apply()
        }
    }
}

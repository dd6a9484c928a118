/*
 * Proxy that loads one key from a named SharedPreferences file into its entry and writes applied
 * values back. load runs once per entry, guarded by MASK_FETCHED, and offers either the file value
 * or an optional provided default. store persists the current value according to its runtime type.
 */
package com.ixtafen.pool.proxy

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.pool.CacheEntry
import com.ixtafen.pool.prefs.PrefsStore

internal class PrefsProxy(
    private val key: String,
    private val spfName: String,
    private val defaultProvider: (() -> Any?)? = null
) : ValueProxy<String, Any>() {

    private val context: Context? = null

    private fun readStored(): Any? {
        val sharedPref = openPreferences()
        if (sharedPref?.contains(key) == true) {
            return sharedPref.all?.get(key)
        }
        return null
    }

    private fun openPreferences(): SharedPreferences? {
        val targetName = spfName ?: PrefsStore.SPF_DEFAULT
        context?.also { return it.getSharedPreferences(targetName, Context.MODE_PRIVATE) }
        return PrefsStore.getPreferences(targetName)
    }

    override fun load() {
        if (stateValue.hasFlag(CacheEntry.MASK_FETCHED)) return
        // Returning before the fetched flag is set lets a later load retry once preferences can be
        // opened.
        if (openPreferences() == null) return
        val storedValue = readStored()
        when {
            // A file value at 200 outranks the provider default at 150 and defaults offered from
            // code at 100.
            storedValue != null -> offer(storedValue, ValueProxy.PRIORITY_LOADED)
            defaultProvider != null -> defaultProvider.invoke()?.also { stored ->
                offer(stored, ValueProxy.PRIORITY_DEFAULT)
            }
        }
        stateValue.addFlag(CacheEntry.MASK_FETCHED)
    }

    override fun store() {
        val newValue = peekValue()
        val preferences = openPreferences()?.edit()
        when (newValue) {
            // A null current value deletes the key; a value of any unlisted type is not written,
            // although apply still runs.
            null -> preferences?.remove(key)
            is Int -> preferences?.putInt(key, newValue)
            is Boolean -> preferences?.putBoolean(key, newValue)
            is Float -> preferences?.putFloat(key, newValue)
            is Long -> preferences?.putLong(key, newValue)
            is String -> preferences?.putString(key, newValue)
        }
        preferences?.apply()
    }
}

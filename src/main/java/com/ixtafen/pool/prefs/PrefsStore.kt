/*
 * Typed SharedPreferences access built on AppPool entries whose proxy is swapped once for a
 * PrefsProxy. Opening an entry loads the file value and offers the caller's default at low
 * priority. It then applies whichever wins and writes that back to the file. Reads fall back to
 * the caller's default when the value is missing or has another type.
 */
package com.ixtafen.pool.prefs

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.pool.AppPool
import com.ixtafen.pool.CacheEntry
import com.ixtafen.pool.proxy.PrefsProxy
import com.ixtafen.pool.proxy.ValueProxy
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

public object PrefsStore {

    /**
     * Concurrent set backed by a map; add returns true only the first time, which gates the
     * default offer for each qualified key.
     */
    private val offeredDefaults: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean = false, spfName: String = SPF_DEFAULT): Boolean {
        // The base ValueProxy casts and does not convert, so a stored Int read here yields the
        // default.
        return getEntry(key, defaultValue, spfName).asBoolean() ?: defaultValue
    }

    @JvmStatic
    fun getInt(key: String, defaultValue: Int = 0, spfName: String = SPF_DEFAULT): Int {
        return getEntry(key, defaultValue, spfName).asInteger() ?: defaultValue
    }

    @JvmStatic
    fun getLong(key: String, defaultValue: Long = 0L, spfName: String = SPF_DEFAULT): Long {
        return getEntry(key, defaultValue, spfName).asLong() ?: defaultValue
    }

    @JvmStatic
    fun getString(key: String, default: String, spfName: String = SPF_DEFAULT): String {
        return getEntry(key, default, spfName).asString() ?: default
    }

    @JvmStatic
    fun getPreferences(spfName: String = SPF_DEFAULT): SharedPreferences? {
        // The SharedPreferences object is itself cached in AppPool under the file name, so later
        // calls skip getSharedPreferences.
        var sharePreference = AppPool[spfName] as? SharedPreferences
        if (sharePreference == null) {
            // Without a registered Application nothing is opened and null is returned.
            AppPool.getApplication()?.also {
                sharePreference = it.getSharedPreferences(spfName, Context.MODE_PRIVATE)
                sharePreference?.also { AppPool.put(spfName, it) }
            }
        }
        return sharePreference
    }

    @JvmStatic
    fun getEntry(
            key: String,
            value: Any?,
            spfName: String
    ): CacheEntry<String, Any> {
        return openEntry(key, value, spfName, true)
    }

    private fun openEntry(
            key: String,
            value: Any?,
            spfName: String,
            flush: Boolean
    ): CacheEntry<String, Any> {
        val fullKey = qualifyKey(key, spfName)
        val entry = AppPool.getEntry(fullKey, false)
        if (entry.lacksFlag(CacheEntry.MASK_GUARDED)) {
            entry.pushProxy(PrefsProxy(key, spfName))
        }
        entry.load()
        // The passed default is offered at PRIORITY_CODED (100), so a value already loaded from
        // the file (200) wins. When nothing is stored, flushPending applies the default and writes
        // it to the file. Only the first default offered for a key in this process is used.
        if (value != null && offeredDefaults.add(fullKey)) {
            entry.storeValueWithPriority(value, ValueProxy.PRIORITY_CODED, false)
        }
        if (flush) {
            entry.flushPending()
        }
        return entry
    }

    @JvmStatic
    fun putDefaultValue(key: String, value: Any) {
        // No default is offered and nothing is flushed here. storeValue offers at PRIORITY_USER
        // (400), above a file value (200), and its update writes the value out.
        openEntry(key, null, SPF_DEFAULT, false).storeValue(value)
    }

    @JvmStatic
    fun putValue(key: String, value: Any, spfName: String) {
        openEntry(key, null, spfName, false).storeValue(value)
    }

    private fun qualifyKey(key: String, spfName: String): String {
        // Keys in the default file stay bare and keys in other files get a prefix, e.g. file
        // "prefs" with key "theme" gives "prefs-theme".
        return if (spfName != SPF_DEFAULT) "$spfName-$key" else key
    }

    var SPF_DEFAULT: String = "sp_ixtafen"
        private set
}

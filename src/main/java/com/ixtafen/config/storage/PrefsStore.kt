/*
 * Wraps a SharedPreferences instance with typed reads that do not throw. Each getter passes a
 * lambda to readValue, which runs it only when the key is present and returns the caller's default
 * otherwise.
 */
package com.ixtafen.config.storage

import android.content.SharedPreferences

class PrefsStore constructor(instance: SharedPreferences) {
    private var prefs: SharedPreferences = instance

    // Falls back to defValue when the key is missing or the stored value cannot be read
    fun <T> readValue(key: String, defValue: T, call: (SharedPreferences, String, T) -> T): T {
        var value = defValue
        if (prefs.contains(key)) {
            try {
                // If the stored value has another type, the typed SharedPreferences getter throws
                // ClassCastException; it is swallowed here and defValue is returned.
                value = call(prefs, key, value)
            } catch (ignored: Exception) {
            }
        }
        return value
    }

    fun getString(key: String, defValue: String): String {
        return readValue(key, defValue) { p, k, v ->
            p.getString(k, v) ?: v
        }
    }

    fun getInt(key: String, defValue: Int): Int {
        return readValue(key, defValue) { p, k, v ->
            p.getInt(k, v)
        }
    }

    fun getLong(key: String, defValue: Long): Long {
        return readValue(key, defValue) { p, k, v ->
            p.getLong(k, v)
        }
    }

    fun contains(key: String): Boolean {
        return prefs.contains(key)
    }

    fun edit(): SharedPreferences.Editor {
        return prefs.edit()
    }
}

/*
 * Static wrappers that forward int, long, string and boolean reads, and int, long and boolean
 * writes, to PrefsStore. @JvmStatic lets Java call them as plain static methods.
 */
package app.prefs

import android.content.Context
import com.ixtafen.pool.prefs.PrefsStore

object PrefUtil {
    @JvmStatic
    @JvmOverloads
    fun getInt(context: Context, key: String, defaultValue: Int): Int {
        // The caller's default is passed straight through to PrefsStore.
        return PrefsStore.getInt(key, defaultValue)
    }

    @JvmStatic
    @JvmOverloads
    fun getLong(context: Context, key: String, defaultValue: Long): Long {
        return PrefsStore.getLong(key, defaultValue)
    }

    @JvmStatic
    @JvmOverloads
    fun getString(context: Context, key: String, defaultValue: String): String {
        return PrefsStore.getString(key, defaultValue)
    }

    @JvmStatic
    @JvmOverloads
    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        return PrefsStore.getBoolean(key, defaultValue)
    }

    @JvmStatic
    fun putInt(context: Context, key: String, value: Int) {
        // All three writes go through PrefsStore.putDefaultValue; strings have no put method here.
        PrefsStore.putDefaultValue(key, value)
    }

    @JvmStatic
    fun putLong(context: Context, key: String, value: Long) {
        PrefsStore.putDefaultValue(key, value)
    }

    @JvmStatic
    fun putBoolean(context: Context, key: String, value: Boolean) {
        PrefsStore.putDefaultValue(key, value)
    }
}

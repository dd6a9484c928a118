/*
 * Keeps one typed preference in a SharedPreferences file from PrefsStore, using the named file or
 * PrefsStore.SPF_DEFAULT when spName is null. The first read of value either loads the stored
 * entry or writes a default into the store. After that read, later reads return an in-memory copy
 * without touching storage. Writing value persists Int, Boolean, Float, Long and String and
 * updates the copy.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.debugger.SpValueItem
import com.ixtafen.pool.prefs.PrefsStore

open class PrefField<T>(
        val spName: String?,
        val key: String,
        val defaultValue: T,
        val desc: String?,
        private val defaultProvider: (() -> T)?
) {

    /**
     * Set by the first read or the first write; once true, cached is the only source for reads.
     */
    private var loaded = false
    val isLoaded: Boolean get() = loaded

    /**最好不是null的类型,不然容易狗带*/
    private var cached: T = defaultValue

    @Suppress("UNCHECKED_CAST")
    private fun readOrInit(fallback: T): T {
        // Once loaded, the argument is handed back unchanged; the getter always passes cached.
        return if (loaded) {
            fallback
        } else {
            val spn: String = spName ?: PrefsStore.SPF_DEFAULT
            val sp: SharedPreferences? = PrefsStore.getPreferences(spn)

            @Suppress("LiftReturnOrAssignment")
            if (sp != null && sp.contains(key)) {
                // The type comes from the runtime value of fallback, so a null or other-type
                // default skips the stored entry and returns fallback.
                when (fallback) {
                    is Int -> sp.getInt(key, 0) as T
                    is Boolean -> sp.getBoolean(key, true) as T
                    is Float -> sp.getFloat(key, 0f) as T
                    is Long -> sp.getLong(key, 0L) as T
                    is String -> sp.getString(key, "") as T
                    else -> fallback
                }
            } else {
                // For T = Int with defaultValue 5, no provider and no stored key, 5 is written and
                // returned. A provider that returns null also falls back.
                val initial = defaultProvider?.invoke() ?: fallback
                sp?.edit()?.also { editor ->
                    when (initial) {
                        is Int -> editor.putInt(key, initial)
                        is Boolean -> editor.putBoolean(key, initial)
                        is Float -> editor.putFloat(key, initial)
                        is Long -> editor.putLong(key, initial)
                        is String -> editor.putString(key, initial)
                    }
                }?.apply()
                initial
            }.also { loaded = true }
        }
    }

    /**
     * Uses the default store and a null desc, so no SpValueItem is registered.
     */
    constructor(
            context: Context,
            key: String,
            defaultValue: T,
            defaultProvider: (() -> T)?
    ) :
            this(
                    null,
                    key,
                    defaultValue,
                    null,
                    defaultProvider
            )

    /**
     * Registration happens only when desc is non-null.
     */
    init {
        if (desc != null) {
            SpValueItem.addToInnerGroup(SpValueItem(this))
        }
    }

    var value: T
        get() {
            val got = readOrInit(cached)
            if (got != cached) {
                cached = got
            }
            return cached
        }
        set(value) {
            // The !loaded check makes a first write persist even when it equals defaultValue;
            // later equal writes do nothing.
            if (value != cached || !loaded) {
                loaded = true
                val spn: String = spName ?: PrefsStore.SPF_DEFAULT
                PrefsStore.getPreferences(spn)?.edit()?.apply {
                    when (value) {
                        is Int -> putInt(key, value)
                        is Boolean -> putBoolean(key, value)
                        is Float -> putFloat(key, value)
                        is Long -> putLong(key, value)
                        is String -> putString(key, value)
                    }
                }?.apply()
                cached = value
            }
        }

    fun get(): T = value

    fun set(v: T) {
        value = v
    }
}

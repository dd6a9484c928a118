/*
 * Holds the same lazy, cached preference as PrefField, and is also a ListenerNotifier of
 * OnValueChangeListener. The first read of value loads the stored entry or persists the default.
 * Later reads use the in-memory copy. Each accepted write persists the five supported types,
 * updates the copy and then notifies listeners with the new value and this instance. Listeners
 * hear only writes through value or set, not the default written on the first read.
 */
package app.prefs.observe

import android.content.SharedPreferences
import com.ixtafen.debugger.SpKeyValueItem
import com.ixtafen.notifier.ListenerNotifier
import com.ixtafen.notifier.OnValueChangeListener
import com.ixtafen.pool.prefs.PrefsStore

class ObservablePref<T> constructor(
        val spName: String?,
        val key: String,
        val defaultValue: T,
        val desc: String?,
        private val defaultProvider: (() -> T)?
) : ListenerNotifier<OnValueChangeListener<T>>() {

    private var loaded = false
    val isLoaded: Boolean get() = loaded

    /**最好不是null的类型,不然容易狗带*/
    private var cached: T = defaultValue

    @Suppress("UNCHECKED_CAST")
    private fun readOrInit(fallback: T): T {
        // Once loaded, the cached value passed by the getter comes back as is.
        return if (loaded) {
            fallback
        } else {
            val spn: String = spName ?: PrefsStore.SPF_DEFAULT
            val sp: SharedPreferences? = PrefsStore.getPreferences(spn)

            @Suppress("LiftReturnOrAssignment")
            if (sp != null && sp.contains(key)) {
                // The stored entry is read by the runtime type of fallback; a null or unsupported
                // fallback returns fallback.
                when (fallback) {
                    is Int -> sp.getInt(key, 0) as T
                    is Boolean -> sp.getBoolean(key, true) as T
                    is Float -> sp.getFloat(key, 0f) as T
                    is Long -> sp.getLong(key, 0L) as T
                    is String -> sp.getString(key, "") as T
                    else -> fallback
                }
            } else {
                (defaultProvider?.invoke() ?: fallback).also { initial ->
                    sp?.edit()?.also { editor ->
                        when (initial) {
                            is Int -> editor.putInt(key, initial)
                            is Boolean -> editor.putBoolean(key, initial)
                            is Float -> editor.putFloat(key, initial)
                            is Long -> editor.putLong(key, initial)
                            is String -> editor.putString(key, initial)
                        }
                    }?.apply()
                }
            }.also { loaded = true }
        }
    }

    /**
     * Short form for the default store with no provider; pass desc to have the instance registered
     * through SpKeyValueItem.
     */
    constructor(
            key: String,
            defaultValue: T,
            desc: String? = null
    ) :    this(
            null,
            key,
            defaultValue,
            desc,
            null
    )

    init {
        if (desc != null) {
            SpKeyValueItem.addToInnerGroup(SpKeyValueItem(this))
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
            // A first write persists and notifies even if it equals the copy, because loaded was
            // false; later equal writes do nothing.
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
                // Runs after cached is updated, so a listener reading value sees the new one.
                notifyListeners {
                    onValueChanged(value, this@ObservablePref)
                }
            }
        }

    fun get(): T = value

    fun set(v: T) {
        value = v
    }
}

/*
 * Holds the debugger's top-level folders and its on/off switch. keys and itemList are parallel
 * lists, so a key's index in keys is the index of its folder in itemList; init seeds index 0 with
 * the app-info folder. addItem registers folders only while the debugger is enabled, and items
 * exposes them only while isVisible is true.
 */
package com.ixtafen.debugger

import com.ixtafen.debugger.item.FolderItem
import com.ixtafen.debugger.store.PreferenceEntry
import com.ixtafen.pool.AppPool
import com.ixtafen.pool.KeyedCache
import com.ixtafen.pool.proxy.ValueProxy
import com.ixtafen.pool.prefs.PrefsStore

internal object DebuggerRegistry {

    val keys: ArrayList<String> = ArrayList(16)
    private val itemList = ArrayList<FolderItem>(16)

    private const val enableSpName = "debugger_info"
    private const val enableName = "debugger_enable"

    /**
     * Starts from the pool entry; a false here lets isEnabled consult the stored preference later.
     */
    private var debuggerEnabled = AppPool.obtainEntry("debug.ixtafen.debugger").asBoolean() == true
    private var prefsLoaded = false
    var isVisible = false
        private set

    fun isEnabled(): Boolean {
        // The stored flag is read at most once, and only while the debugger is not already
        // enabled. If the preference file is not available yet, the next call tries again.
        if (!debuggerEnabled && !prefsLoaded) {
            val pref = PrefsStore.getPreferences(enableSpName)
            if (pref != null) {
                debuggerEnabled = pref.getBoolean(enableName, false)
                prefsLoaded = true
            }
        }
        return debuggerEnabled
    }

    fun setEnabled(value: Boolean) {
        PrefsStore.putValue(enableName, value, enableSpName)
        debuggerEnabled = value
    }

    /**
     * Clears the stored file but leaves debuggerEnabled as it is for this process.
     */
    fun clearPreferences() {
        val pref = PrefsStore.getPreferences(enableSpName)
        pref?.edit()?.run {
            clear()
            apply()
        }
    }

    fun setVisible(value: Boolean) {
        isVisible = value
    }

    val valueCache = object : KeyedCache<String, Any?>() {
        override fun obtainProxy(key: String): ValueProxy<String, Any?> = PreferenceEntry()
    }

    val items: Collection<FolderItem> get() = if (isVisible) itemList else emptyList()

    @JvmStatic
    fun findItem(key: String): FolderItem? {
        // Linear search; with duplicate keys, the first registration wins.
        val index = keys.indexOf(key)
        return if (index == -1) null else itemList[index]
    }

    @JvmStatic
    fun addItem(key: String, value: FolderItem) {
        if (!isEnabled()) return
        keys.add(key)
        itemList.add(value)
    }

    init {
        keys.add(0, "appInfo")
        itemList.add(0, FolderItem("应用信息", disallowFolding = true))
    }

}

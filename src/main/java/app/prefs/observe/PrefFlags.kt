/*
 * Keeps a Long bitmask in a PrefField with no desc, setting bits by OR.
 */
package app.prefs.observe

import app.prefs.PrefField

class PrefFlags(
        spName: String?,
        key: String,
        defaultValue: Long
) {

    private val pref: PrefField<Long> = PrefField<Long>(spName, key, defaultValue, null, null)

    constructor(key: String, defaultValue: Long = 0L) : this(null, key, defaultValue)

    fun addFlag(flag: Long) {
        pref.value = pref.value or flag
    }

    fun tryAddFlag(flag: Long, addAction: () -> Boolean): Boolean {
        // Returns true when flag was unset, even if addAction fails. For value 0b101 and flag
        // 0b010, the action runs.
        return if ((pref.value and flag) == 0L) {
            if (addAction()) {
                addFlag(flag)
            }
            true
        } else false
    }
}

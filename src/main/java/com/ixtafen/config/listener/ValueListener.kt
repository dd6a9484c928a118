/*
 * Callbacks for a key's value being set, or changing from old to new.
 */
package com.ixtafen.config.listener

import com.ixtafen.config.remote.ConfigValue

internal interface ValueListener {
    fun onValueSet(key: String, value: ConfigValue)
    fun onValueChanged(key: String, oldValue: ConfigValue, newValue: ConfigValue)
}

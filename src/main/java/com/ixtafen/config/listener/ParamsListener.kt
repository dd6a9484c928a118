/*
 * Callbacks for when parameters finish loading and when a key's value is set or changed.
 */
package com.ixtafen.config.listener

import com.ixtafen.config.remote.ConfigValue

internal interface ParamsListener {
    fun onParamsLoaded()
    fun onValueUpdated(key: String, value: ConfigValue)
    fun onValueChanged(key: String, oldValue: ConfigValue, newValue: ConfigValue)
}

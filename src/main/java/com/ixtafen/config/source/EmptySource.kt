/*
 * A source with no data: every lookup returns null and applying a value does nothing, leaving
 * priority at the default 3.
 */
package com.ixtafen.config.source

import com.ixtafen.config.remote.ConfigValue
import com.ixtafen.config.remote.FallbackConfigValue

internal class EmptySource : ConfigSource() {
    override val name: String = "empty"
    override val cacheKey: String = "empty_config_data"
    override fun applyValue(key: String, value: ConfigValue, force: Boolean) {
    }

    override fun getItem(key: String): FallbackConfigValue? = null

    override fun getBooleanValue(key: String): Boolean? = null
}

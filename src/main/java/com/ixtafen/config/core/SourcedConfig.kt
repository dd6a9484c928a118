package com.ixtafen.config.core

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.debug.ConfigDebugger
import com.ixtafen.config.log.ConfigLogger
import com.ixtafen.config.remote.ConfigValue
import com.ixtafen.config.remote.StringConfigValue
import com.ixtafen.config.remote.source
import com.ixtafen.config.remote.string

internal open class SourcedConfig(source: Int): ConfigBase(source) {
    override fun load(key: String, fallback: String): ConfigValue {
        // A debug override wins. A blank provider value counts as missing, so the caller's
        // fallback is used and tagged STATIC.
        val config = findDebugOverride(key)
            ?: provider.getItem(key)?.takeIf { it.string.isNotBlank() }
            ?: StringConfigValue(EwConfigSDK.ValueSource.STATIC, fallback)
        // The FORCE_APP tag and the overridden flag go to fields that no getter reads: getSource
        // still answers the value's own source, so the store, listener, log and caller see it.
        config.setOverridden(true)
        config.setSource(EwConfigSDK.ValueSource.FORCE_APP)
        EwConfigSDK.getConfigStore()?.onValueSet(key, config)
        EwConfigSDK.getConfigListener()?.onValueUpdated(key, config)
        config.setOverridden(false)
        val logger = ConfigLogger
        if (logger.isDebugging()) {
            val source = when(config.source) {
                EwConfigSDK.ValueSource.FORCE_ADB -> "来源:adb命令设置"
                EwConfigSDK.ValueSource.FORCE_DEBUG -> "来源:控制台限制"
                EwConfigSDK.ValueSource.FORCE_APP -> "来源:应用限制"
                EwConfigSDK.ValueSource.FORCE_REMOTE -> "来源:服务器限制(${provider.name})"
                EwConfigSDK.ValueSource.LOCAL -> "来源:本地记录"
                EwConfigSDK.ValueSource.REMOTE -> "来源:服务器(${provider.name})"
                EwConfigSDK.ValueSource.STATIC -> "来源:默认值"
            }
            logger.log("获取在线参数", "[$key:${config.string}]", source)
        }
        provider.applyValue(key, config, true)
        ConfigDebugger.updateConfig(key, config)
        return config
    }
}

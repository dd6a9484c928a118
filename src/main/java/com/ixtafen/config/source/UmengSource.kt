/*
 * Umeng remote config source. Lookups first try a LocalConfigStore built over Umeng's
 * "ew_extra_config" value, then fall back to Umeng's own value for the key, tagged as remote. init
 * turns off automatic updates, registers an empty status listener and sets priority 1; it neither
 * parses params nor notifies ready listeners itself.
 */
package com.ixtafen.config.source

import android.app.Application
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.callback.CallbackList
import com.ixtafen.config.core.LocalConfigStore
import com.ixtafen.config.debug.ConfigDebugger
import com.ixtafen.config.listener.ReadyListener
import com.ixtafen.config.log.ConfigLogger
import com.ixtafen.config.remote.FallbackConfigValue
import com.ixtafen.config.remote.StringConfigValue
import com.umeng.cconfig.RemoteConfigSettings
import com.umeng.cconfig.UMRemoteConfig
import com.umeng.cconfig.listener.OnConfigStatusChangedListener

internal class UmengSource: RemoteSource() {
    override val name: String = "umeng"
    override val cacheKey: String
        get() = "umeng_config_data"
    private var localStore: LocalConfigStore? = null

    override fun getItem(key: String): FallbackConfigValue? {
        // Before init, localStore is null, so lookups go straight to Umeng.
        return localStore?.getItem(key)
            ?: UMRemoteConfig.getInstance()?.getConfigValue(key)?.let {
                StringConfigValue(EwConfigSDK.ValueSource.REMOTE, it)
            }
    }

    override fun init(application: Application, listener: CallbackList<ReadyListener>) {
        super.init(application, listener)
        ConfigLogger.log("initialize Umeng Remote Config")
        UMRemoteConfig.getInstance().apply {
            val settings = RemoteConfigSettings.Builder()
                .setAutoUpdateModeEnabled(false)
                .build()
            setConfigSettings(settings)
            ConfigDebugger.instance.addUmengVersionItem()
        }
        priority = 1
        UMRemoteConfig.getInstance().setOnNewConfigfecthed(object : OnConfigStatusChangedListener {
            override fun onUpdateStatus(status: Int) {
            }
        })
        // The supplier yields an empty string when there is no Umeng instance or no
        // "ew_extra_config" value.
        localStore = LocalConfigStore(application) { UMRemoteConfig.getInstance()?.getConfigValue("ew_extra_config") ?: "" }
    }
}

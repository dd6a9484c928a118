/*
 * Firebase Remote Config source that reads values straight from Firebase; once a fetch and
 * activation succeed, it parses params and tells the ready listeners.
 */
package com.ixtafen.config.source

import android.app.Application
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.callback.CallbackList
import com.ixtafen.config.listener.ReadyListener
import com.ixtafen.config.log.ConfigLogger
import com.ixtafen.config.remote.FallbackConfigValue
import com.ixtafen.config.remote.RemoteConfigValue
import com.ixtafen.util.MainHandler
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

internal class FirebaseSource : RemoteSource() {
    override val name: String
        get() = "firebase"
    override val cacheKey: String = "firebase_config_data"

    override fun getItem(key: String): FallbackConfigValue {
        val value = FirebaseRemoteConfig.getInstance().getValue(key)
        return RemoteConfigValue(value)
    }

    override fun init(application: Application, listener: CallbackList<ReadyListener>) {
        super.init(application, listener)
        // Priority is 1 until activation succeeds and 2 afterwards; if fetch or activate fails, no
        // listener fires and it stays 1.
        priority = 1
        ConfigLogger.log("initialize Firebase Remote Config")
        val settings = FirebaseRemoteConfigSettings.Builder()
        // Fetches are throttled to at most one per 3600 seconds.
        settings.setMinimumFetchIntervalInSeconds(3600L)
        val fc = FirebaseRemoteConfig.getInstance()
        fc.setConfigSettingsAsync(settings.build())
        fc.fetch().addOnSuccessListener {
            fc.activate().addOnSuccessListener {
                loadParams()
                priority = 2
                ConfigLogger.log("firebase初始化成功!")
                // Listeners run on the main thread after loadParams has filled the param entries,
                // so they can read the parsed bindings.
                MainHandler.runOnMain {
                    ConfigLogger.log("onParamsLoaded")
                    listener.invokeAll { onReady() }
                    EwConfigSDK.getConfigListener()?.onParamsLoaded()
                }
            }
        }
    }
}

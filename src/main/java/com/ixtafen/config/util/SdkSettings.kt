package com.ixtafen.config.util

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.pool.prefs.PrefsStore
import com.ixtafen.util.AppEnv

/**
 * SDK switches: the persisted remote source choice and which optional SDKs are in the build.
 */
internal object SdkSettings {
    private const val SPF_NAME = "ew_analytics_config"
    private const val KEY_REMOTE_SOURCE = "remote_source"

    fun getRemoteSource(): EwConfigSDK.RemoteSource {
        val source = PrefsStore.getInt(KEY_REMOTE_SOURCE, EwConfigSDK.RemoteSource.FIREBASE.source, SPF_NAME)
        return EwConfigSDK.RemoteSource.values().firstOrNull { it.source == source } ?: EwConfigSDK.RemoteSource.FIREBASE
    }

    fun setRemoteSource(value: EwConfigSDK.RemoteSource) {
        PrefsStore.putValue(KEY_REMOTE_SOURCE, value.source, SPF_NAME)
    }

    fun isFirebaseAvailable() = isClassPresent("com.google.firebase.remoteconfig.FirebaseRemoteConfig")

    fun isUmengAvailable() = isClassPresent("com.umeng.cconfig.UMRemoteConfig")

    /** The Yifan config SDK (source 3). */
    fun isCustomAvailable() = isClassPresent("com.fineboost.sdk.cconfig.YFRemoteConfig")

    fun isEventSdkAvailable() = isClassPresent("com.ixtafen.event.EwEventSDK")

    /** A/B values are reported as user properties, which needs the event SDK. */
    fun isAbTestEnabled() = isEventSdkAvailable()

    fun isDebuggable() = AppEnv.isDebug()

    private fun isClassPresent(name: String): Boolean = try {
        Class.forName(name, false, SdkSettings::class.java.classLoader)
        true
    } catch (e: Throwable) {
        false
    }
}

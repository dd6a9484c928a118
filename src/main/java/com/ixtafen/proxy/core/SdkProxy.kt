package com.ixtafen.proxy.core

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK

/**
 * Each setter returns SdkProxy, so configuration calls can be chained.
 */
abstract class SdkProxy {
    abstract fun init()
    abstract fun setRemoteSource(remoteSource: EwConfigSDK.RemoteSource): SdkProxy
    abstract fun setEventPlatforms(vararg platforms: EwEventSDK.EventPlatform): SdkProxy
    abstract fun setResultCallback(callback: (Boolean, String) -> Unit): SdkProxy
    abstract fun withDefaults(): SdkProxy
}

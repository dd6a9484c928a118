/*
 * Declares an abstract chainable setup contract: each configuration method returns an SdkProxy for
 * further calls, while start() returns nothing.
 */
package com.ixtafen.proxy.core

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK

abstract class SdkProxy {
    abstract fun start()
    abstract fun withConfig(remoteSource: EwConfigSDK.RemoteSource): SdkProxy
    abstract fun withEvents(vararg platforms: EwEventSDK.EventPlatform): SdkProxy
    abstract fun onChannel(callback: (Boolean, String) -> Unit): SdkProxy
    abstract fun withDefaults(): SdkProxy
}

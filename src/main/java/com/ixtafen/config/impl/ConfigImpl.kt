package com.ixtafen.config.impl

import android.app.Application
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.callback.CallbackList
import com.ixtafen.config.core.SourcedConfig
import com.ixtafen.config.listener.ReadyListener

/**
 * The implementation a source gets from EwConfigSDK.init: reads like SourcedConfig, and starts its
 * provider (fetch, params, ready listeners).
 */
internal class ConfigImpl(
    application: Application,
    remoteSource: EwConfigSDK.RemoteSource,
    listeners: CallbackList<ReadyListener>
) : SourcedConfig(remoteSource.source) {

    init {
        provider.init(application, listeners)
    }
}

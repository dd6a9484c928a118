package com.ixtafen.config.remote

import com.ixtafen.config.EwConfigSDK
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

/**
 * Adapts a Firebase Remote Config value to the FallbackConfigValue hooks, converting through the
 * Firebase value's own asX methods and mapping its source constant onto ValueSource.
 */
class RemoteConfigValue constructor(proxy: FirebaseRemoteConfigValue) : FallbackConfigValue() {
    private val value: FirebaseRemoteConfigValue = proxy

    override fun readBoolean(): Boolean {
        return value.asBoolean()
    }

    override fun readDouble(): Double {
        return value.asDouble()
    }

    override fun readFloat(): Float {
        return value.asDouble().toFloat()
    }

    override fun readInt(): Int {
        // toInt keeps the low 32 bits of the long, so 4294967297 becomes 1 rather than failing.
        return value.asLong().toInt()
    }

    override fun readLong(): Long {
        return value.asLong()
    }

    override fun readString(): String {
        return value.asString()
    }

    override fun readSource(): EwConfigSDK.ValueSource {
        // Static and remote map directly; every other Firebase source, such as the default source,
        // maps to LOCAL.
        return when (value.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> EwConfigSDK.ValueSource.STATIC
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> EwConfigSDK.ValueSource.REMOTE
            else -> EwConfigSDK.ValueSource.LOCAL
        }
    }
}

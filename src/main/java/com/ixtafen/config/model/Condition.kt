/*
 * Decides whether a time window and a set of required event-SDK property values currently hold;
 * isValid fails on the first check that does not match.
 */
package com.ixtafen.config.model

import com.ixtafen.config.util.SdkSettings
import com.ixtafen.event.EwEventSDK

data class Condition(
    val version: Int,
    val limitEndTime: Boolean? = null,
    val time: Long = 0,
    val properties: Map<String, String>? = null
) {

    fun isValid(): Boolean {
        // true: invalid once time has passed, false: invalid until time has passed
        limitEndTime?.let {
            // Example: with time = 1000 and limitEndTime true, a current time of 1001 fails. With
            // limitEndTime false, 1000 still fails. A null limitEndTime skips the time check.
            if (if (it) System.currentTimeMillis() > time else System.currentTimeMillis() <= time) {
                return false
            }
        }

        // Without the event SDK, the property checks are skipped. With it, each value must equal
        // getProperty(k) exactly, so a null result fails.
        if (SdkSettings.isEventSdkAvailable()) {
            if (properties != null) {
                for ((k, v) in properties) {
                    val property = EwEventSDK.getProperty(k)
                    if (v != property) {
                        return false
                    }
                }
            }
        }
        return true
    }
}

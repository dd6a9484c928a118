package com.ixtafen.policy.log

import android.util.Log
import com.ixtafen.policy.util.PolicyDebug

object PolicyLogConfig {
    private const val TAG = "EwAnalyticsLog-Policy"

    class LogSwitch {
        private var enabled: Boolean? = null

        // Read on first use, not when this object is made: PolicyDebug's setup reads this switch.
        var isLogEnabled: Boolean
            get() = enabled ?: PolicyDebug.getBooleanProperty("debug.ewpolicy.log").also { enabled = it }
            set(value) { enabled = value }
    }

    val logSwitch = LogSwitch()

    fun log(message: String) {
        if (logSwitch.isLogEnabled) Log.d(TAG, message)
    }
}

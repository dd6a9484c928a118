package com.ixtafen.policy.log

import android.util.Log
import com.ixtafen.policy.util.PolicyDebug

object PolicyLogConfig {
    private const val TAG = "EwAnalyticsLog-Policy"

    class LogSwitch {
        var isLogEnabled = PolicyDebug.getBooleanProperty("debug.ewpolicy.log")
    }

    val logSwitch = LogSwitch()

    fun log(message: String) {
        if (logSwitch.isLogEnabled) Log.d(TAG, message)
    }
}

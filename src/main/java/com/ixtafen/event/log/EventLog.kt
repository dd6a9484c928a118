/*
 * Event logger with a fixed tag whose Logcat output also turns on when either of two system
 * properties is set.
 */
package com.ixtafen.event.log

object EventLog : BaseLogger() {

    private var tag = "EwAnalyticsLog-Event"

    override fun getTag() = tag

    init {
        setDebugOverride(
            readSystemProperty("debug.ewanalytics.event.log") || readSystemProperty("debug.ixtafen.log")
        )
    }

}

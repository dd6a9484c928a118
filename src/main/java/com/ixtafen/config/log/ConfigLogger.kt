/*
 * Config logger whose debug output is switched on by either of two system properties.
 */
package com.ixtafen.config.log

internal object ConfigLogger: BaseLogger() {
    override var tag = "EwAnalyticsLog-Config"

    init {
        // 通过系统属性开启日志
        debugEnabled = isSystemPropertyEnabled("debug.ewanalytics.config.log") || isSystemPropertyEnabled("debug.ixtafen.log")
    }
}

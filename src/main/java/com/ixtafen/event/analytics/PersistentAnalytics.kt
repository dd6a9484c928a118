/*
 * Extends the tracker with user properties saved as one JSON string under properties_map in the
 * ew_analytics store. Construction enables the requested platforms and loads that JSON into the
 * inherited properties cache. It starts YFDataAgent when Yifan passes its gate, then records
 * versions. setUserProperty rewrites the JSON only when a value's string form changes, and always
 * forwards to the base method.
 */
package com.ixtafen.event.analytics

import android.app.Application
import android.content.Context
import com.ixtafen.event.EwEventSDK.EventPlatform
import com.ixtafen.event.callback.EventListener
import com.ixtafen.event.core.VersionManager
import com.ixtafen.event.dispatch.CallDispatcher
import com.ixtafen.event.log.EventLog
import com.ixtafen.event.relay.EventDispatcher
import com.ixtafen.pool.prefs.PrefsStore
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.fineboost.sdk.dataacqu.listener.AcquInitCallBack
import org.json.JSONObject

class PersistentAnalytics(context: Application, analyticsPlatforms: Array<EventPlatform>, listeners: CallDispatcher<EventListener>) : AnalyticsTracker(listeners) {

    private val eventTimestamps = HashMap<String, Long>()
    /**
     * Kept in step with properties so the whole map can be saved again with one toString.
     */
    private val propertiesJson: JSONObject

    init {
        // Must come first: the isYifanEnabled check below reads the flags this sets, and it throws
        // if a requested SDK is unavailable.
        enablePlatforms(analyticsPlatforms)
        val jsonStr = PrefsStore.getString("properties_map", "{}", "ew_analytics")
        // Stored JSON that fails to parse falls back to an empty object, so startup goes on with
        // no properties.
        val actualStr = try {
            JSONObject(jsonStr)
        } catch (e: Exception) {
            JSONObject()
        }
        propertiesJson = actualStr
        val keys = propertiesJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // optString turns non-string JSON values into their string form.
            properties[key] = propertiesJson.optString(key)
        }
        if (isYifanEnabled) {
            // onAnalyticsReady runs on both success and failure, but only success initializes
            // EventDispatcher.
            YFDataAgent.init(context, object : AcquInitCallBack {
                override fun onInitFailed(message: String?) {
                    EventLog.logInfo("YFDataAgent---onInitFailed")
                    onAnalyticsReady(context)
                }
                override fun onInitSuccess() {
                    EventDispatcher.init(context)
                    EventLog.logInfo("YFDataAgent---onInitSuccess")
                    onAnalyticsReady(context)
                }
            })
        } else {
            onAnalyticsReady(context)
        }
        // When the last recorded version is below 40, each cached property is also written under
        // its own key; this happens before saveVersions is called.
        if (VersionManager.getLastVersion() < 40) {
            properties.forEach { entry ->
                PrefsStore.putValue(entry.key, entry.value, "ew_analytics")
            }
        }
        VersionManager.saveVersions(context)
    }

    // Called once YFDataAgent init has finished, or directly when Yifan is disabled
    private fun onAnalyticsReady(context: Context) {
    }

    override fun setUserProperty(context: Context, propertyName: String, propertyValue: Any) {
        val propertyStringValue = propertyValue.toString()
        // Compares string forms, so 5 and "5" count as unchanged; a new name differs from null and
        // is saved.
        val changed = propertyStringValue != properties[propertyName]
        if (changed) {
            properties[propertyName] = propertyStringValue
            propertiesJson.put(propertyName, propertyStringValue)
            PrefsStore.putValue("properties_map", propertiesJson.toString(), "ew_analytics")
        }
        // Called even when the value is unchanged, so platforms, listeners and the per-name
        // PrefsStore entry are updated every time.
        super.setUserProperty(context, propertyName, propertyValue)
    }
}

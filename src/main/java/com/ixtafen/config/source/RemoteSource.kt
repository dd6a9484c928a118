/*
 * Shared logic for remote backends: parses the "params_config" JSON into per-key Param entries
 * and, when a remote value is applied, reports the bound property as an A/B test, optionally
 * joined with other running tests listed in "multi_abTest". Subclasses call loadParams once their
 * data is available.
 */
package com.ixtafen.config.source

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.core.ConfigBase
import com.ixtafen.config.model.Param
import com.ixtafen.config.remote.ConfigValue
import com.ixtafen.config.remote.source
import com.ixtafen.config.remote.string
import com.ixtafen.event.EwEventSDK
import org.json.JSONObject

internal abstract class RemoteSource : ConfigSource() {
    private val entries = hashMapOf<String, Param>()
    private var multiAbTestJson: JSONObject? = null

    protected fun loadParams() {
        // A debug override wins over the backend value; an empty string or invalid JSON leaves the
        // earlier entries and the multi_abTest object unchanged.
        val paramsItem = ConfigBase.findDebugOverride("params_config") ?: getItem("params_config")
        paramsItem?.let {
            val strParams = it.string
            if (strParams.isNullOrEmpty()) return

            val json: JSONObject
            try {
                json = JSONObject(strParams)
                multiAbTestJson = json.optJSONObject("multi_abTest")
            } catch (e: Exception) {
                return
            }

            val iterator = json.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // Keys whose value is not a JSON object are skipped; entries are never cleared, so
                // a reload overwrites matching keys and keeps the rest.
                val paramJson = json.optJSONObject(key) ?: continue
                entries[key] = Param.parse(paramJson)
            }
        }
    }

    override fun getBooleanValue(key: String): Boolean? = entries[key]?.changeValue

    override fun applyValue(key: String, value: ConfigValue, force: Boolean) {
        if (value.source.value != EwConfigSDK.ValueSource.REMOTE.value) return

        val config = entries[key] ?: return
        val bindProperty = config.bindProperty ?: return

        // ignore same key
        if (bindProperty == key) return

        val propertyItem = ConfigBase.findDebugOverride(bindProperty) ?: getItem(bindProperty)
        propertyItem?.string?.takeIf {
            it.isNotEmpty()
        }?.let {
            // With bindOnlyFirst set, only a forced apply reports.
            if (!force && config.bindOnlyFirst) return
            val multiAbTestProperty = multiAbTestJson
            val sb = StringBuilder()
            // Example: multi_abTest {"exp_a":"1","exp_b":"B_"}, bound exp_a = "A1" and event
            // property exp_b = "B_2" give "A1,B_2"; if exp_a is absent from multi_abTest the list
            // stays empty and abtest_multi is not set.
            if (multiAbTestProperty != null && multiAbTestProperty.has(bindProperty)) {
                sb.append(it)
                val iterator = multiAbTestProperty.keys()
                while (iterator.hasNext()) {
                    val key2 = iterator.next()
                    if (key2 == bindProperty) continue
                    val testValue = multiAbTestProperty.optString(key2)
                    val abValue = EwEventSDK.getProperty(key2) ?: continue
                    if (abValue.startsWith(testValue)) {
                        sb.append(',').append(abValue)
                    }
                }
            }
            reportAbTest(bindProperty, it, config.appendAbTest, sb.toString())
        }
    }
}

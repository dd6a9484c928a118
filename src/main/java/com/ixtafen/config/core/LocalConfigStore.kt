package com.ixtafen.config.core

import android.app.Application
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.model.Condition
import com.ixtafen.config.model.Entry
import com.ixtafen.config.remote.FallbackConfigValue
import com.ixtafen.config.remote.StringConfigValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server-forced values, read from the source's `ew_extra_config` string (a JSON object); they win
 * over the SDK's own values. A key maps either to a plain value, or to an array of
 * `{"value", "version", "limitEndTime", "time", "properties"}` entries, the first whose condition
 * holds giving the value.
 */
internal class LocalConfigStore(application: Application, private val provider: () -> String) {
    private var raw: String? = null
    private var values = HashMap<String, FallbackConfigValue>()

    fun getItem(key: String): FallbackConfigValue? {
        val str = provider()
        // Parsed again only when the provider's string changed.
        if (str != raw) {
            raw = str
            values = parse(str)
        }
        return values[key]
    }

    private fun parse(str: String): HashMap<String, FallbackConfigValue> {
        val map = HashMap<String, FallbackConfigValue>()
        val json = try {
            JSONObject(str)
        } catch (e: Exception) {
            return map
        }
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val array = json.opt(key) as? JSONArray
            map[key] = if (array == null) {
                StringConfigValue(EwConfigSDK.ValueSource.FORCE_REMOTE, json.optString(key))
            } else {
                val entries = ArrayList<Entry<String, Condition>>()
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    entries.add(Entry(item.optString("value"), parseCondition(item)))
                }
                StringConfigValue(EwConfigSDK.ValueSource.FORCE_REMOTE, entries)
            }
        }
        return map
    }

    private fun parseCondition(item: JSONObject): Condition {
        val properties = item.optJSONObject("properties")?.let { obj ->
            HashMap<String, String>().apply { obj.keys().forEach { put(it, obj.optString(it)) } }
        }
        return Condition(
            item.optInt("version"),
            if (item.has("limitEndTime")) item.optBoolean("limitEndTime") else null,
            item.optLong("time"),
            properties
        )
    }
}

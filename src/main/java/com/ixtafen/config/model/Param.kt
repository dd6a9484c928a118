/*
 * Builds a Param from four optional JSON keys, treating keys that are missing or JSON null as
 * absent.
 */
package com.ixtafen.config.model

import org.json.JSONObject

data class Param(val changeValue: Boolean?,
                 val bindProperty: String?,
                 val bindOnlyFirst: Boolean,
                 val appendAbTest: Boolean) {
    companion object {
        fun parse(jsonObject: JSONObject): Param {
            var changeValue: Boolean? = null
            var bindProperty: String? = null
            var bindOnlyFirst = false
            var appendAbTest = false
            try {
                // changeValue stays null when the key is absent or null. A present value that is
                // not a boolean becomes false through the default.
                changeValue = if (!jsonObject.isNull("change_value")) jsonObject.optBoolean("change_value", false) else null
                bindProperty = if (!jsonObject.isNull("bind_property")) jsonObject.optString("bind_property") else null
                // The key names must match the mixed case written here exactly. In both keys, an
                // absent or null value gives false.
                bindOnlyFirst = if (!jsonObject.isNull("bind_OnlyFirst")) jsonObject.optBoolean("bind_OnlyFirst") else false
                appendAbTest = if (!jsonObject.isNull("append_AbTest")) jsonObject.optBoolean("append_AbTest") else false
            } catch (e: Exception) {
                // keep the values parsed so far
            }
            return Param(changeValue, bindProperty, bindOnlyFirst, appendAbTest)
        }
    }
}

/*
 * Reads JSON from files and bundled assets, and resolves localized names from nested language and
 * country objects. Both parse methods share one lookup: they use the entry for the language if
 * present, otherwise "def". When the language entry is itself an object, they use its country
 * entry or its own "def". The read methods turn every I/O or parse error into a logged stack trace
 * and a fallback value, either an empty object or null.
 */
package com.learn.draw.sub.config

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.HashMap

object JsonReader {
    /**
     * Fills map with a pair of two strings for each numeric id. With lng "de" and cty "AT",
     * {"de":{"AT":["a","b"],"def":["c","d"]}} gives ["a","b"], while cty "CH" gives ["c","d"]. A
     * language with no entry uses the top-level "def" pair.
     */
    fun parseNameArrays(jsonObject: JSONObject, map: HashMap<Int, Array<String>>, lng: String, cty: String) {
        try {
            val iterator = jsonObject.keys()
            while (iterator.hasNext()) {
                val id = iterator.next()
                val json = jsonObject.getJSONObject(id)
                // Both slots start as empty strings so that the cast below yields an array of two
                // non-null strings.
                val array: Array<String?> = arrayOfNulls(2)
                array[0] = ""
                array[1] = ""
                if (json.isNull(lng)) {
                    val defArray = json.getJSONArray("def")
                    array[0] = defArray.getString(0)
                    array[1] = defArray.getString(1)
                } else {
                    val o = json[lng]
                    if (o is JSONArray) {
                        array[0] = o.getString(0)
                        array[1] = o.getString(1)
                    } else {
                        val jsonCountry = o as JSONObject
                        if (jsonCountry.isNull(cty)) {
                            val defArray = jsonCountry.getJSONArray("def")
                            array[0] = defArray.getString(0)
                            array[1] = defArray.getString(1)
                        } else {
                            val gameArray = jsonCountry.getJSONArray(cty)
                            array[0] = gameArray.getString(0)
                            array[1] = gameArray.getString(1)
                        }
                    }
                }
                map[id.toInt()] = array as Array<String>
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same lookup as parseNameArrays but with single strings, keyed by the original
     * string key. A missing language or country falls back to the matching "def" string.
     */
    fun parseNameStrings(jsonObject: JSONObject, map: HashMap<String, String>, lng: String, cty: String) {
        try {
            val iterator = jsonObject.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val jsonCountry = jsonObject.getJSONObject(key)
                val name = if (jsonCountry.isNull(lng)) {
                    jsonCountry.getString("def")
                } else {
                    val o = jsonCountry.get(lng)
                    if (o is String) {
                        o
                    } else {
                        val json = o as JSONObject
                        if (json.isNull(cty)) {
                            json.getString("def")
                        } else {
                            json.getString(cty)
                        }
                    }
                }
                map[key] = name
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun readAsset(context: Context, assetsName: String): JSONObject {
        return try {
            // Lines are joined without separators, which keeps valid JSON valid as long as no
            // string value spans lines. Any failure yields an empty object, on which
            // getInt("version") in ConfigLoader's apply methods then throws.
            JSONObject(context.assets.open(assetsName).bufferedReader().use { it.readLines().joinToString("") })
        } catch (e: Exception) {
            e.printStackTrace()
            JSONObject()
        }
    }

    fun readJsonObject(file: File): JSONObject? {
        return try {
            // Returns null instead of throwing for a missing file or bad JSON, so callers must
            // null-check.
            JSONObject(file.bufferedReader().use { it.readLines().joinToString("") })
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun readJsonArray(file: File): JSONArray? {
        return try {
            JSONArray(file.bufferedReader().use { it.readLines().joinToString("") })
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}

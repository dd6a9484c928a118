/*
 * Loads the app's startup configuration into AppSettings: localized subject names, training names,
 * time limits and a saved order. init registers the application and then runs loadConfig on a
 * network pool thread, but only in the main process. loadConfig sets the language and country
 * codes first, because both apply methods read them when they resolve names. Each config file is
 * read from its copy in the files directory, which is seeded or refreshed from the bundled assets.
 * When that copy cannot be read, the bundled asset itself is used. loadCounts and loadTimes are
 * public and can also be called on their own.
 */
package com.learn.draw.sub.config

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.ixtafen.img_loader.thread.ThreadPools
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.HashMap
import java.util.Locale

object ConfigLoader {
    private const val TAG = "Init"

    fun init(application: App) {
        App.setup(application)
        if (isMainProcess(application)) {
            ThreadPools.executeNetwork { loadConfig(application) }
        }
    }

    /**
     * Looks for the running process whose pid matches this one, and treats it as main only when
     * its name equals the package name. If no process matches, it returns false, so secondary
     * processes skip the config load.
     */
    private fun isMainProcess(context: Context): Boolean {
        val pid = Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (acs in manager.runningAppProcesses) {
            if (acs.pid == pid) {
                return context.packageName == acs.processName
            }
        }
        return false
    }

    /**
     * parseNameArrays handles its own errors, so exceptions caught here come from the version or
     * subjects keys. A bad downloaded copy is retried once with the bundled asset. A bad asset
     * only logs, so the recursion stops after one retry.
     */
    private fun applySubjects(jsonObject: JSONObject, isDefault: Boolean, context: Context) {
        try {
            AppSettings.subjectNamesVersion = jsonObject.getInt("version")
            val subjects = jsonObject.getJSONObject("subjects")
            val map = HashMap<Int, Array<String>>()
            JsonReader.parseNameArrays(
                subjects,
                map,
                AppSettings.languageCode,
                AppSettings.countryCode
            )
            AppSettings.setStringArrayById(map)
        } catch (e: JSONException) {
            if (!isDefault) {
                applySubjects(JsonReader.readAsset(context, "language.json"), true, context)
            } else {
                e.printStackTrace()
            }
        }
    }

    private fun applyTrainingAi(jsonObject: JSONObject, isDefault: Boolean, context: Context) {
        try {
            AppSettings.trainAiNamesVersion = jsonObject.getInt( "version")
            val json = jsonObject.getJSONObject( "lng")
            val map = HashMap<String, String>()
            JsonReader.parseNameStrings(
                json,
                map,
                AppSettings.languageCode,
                AppSettings.countryCode
            )
            AppSettings.setStringMap(map)
        } catch (e: JSONException) {
            // The map is cleared before any retry, so if the asset also fails, training names end
            // up empty rather than stale.
            AppSettings.setStringMap(HashMap())
            if (!isDefault) {
                applyTrainingAi(JsonReader.readAsset(context, "trainingAi.json"), true, context)
            } else {
                e.printStackTrace()
            }
        }
    }

    fun loadConfig(context: Context) {
        // Both codes must be set before applySubjects and applyTrainingAi run, since both pick
        // entries by them, e.g. language "en" and country "US".
        AppSettings.languageCode = Locale.getDefault().language.lowercase(Locale.getDefault())
        AppSettings.countryCode = Locale.getDefault().country.uppercase(Locale.getDefault())

        val basePath = File(context.filesDir, "config")


        var file = File(basePath, "language.json")
        if (!file.exists()) BitmapSaver.copyAsset(context, "language.json", "config")
        // readJsonObject returns null for a missing or malformed file. A version that is absent or
        // not an Int counts as 0, so version 1, or "2" written as a string, both trigger the
        // recopy below.
        val jsonObject = JsonReader.readJsonObject(file)
        // An outdated copy is replaced by the bundled asset; the already loaded copy is still applied
        if ((jsonObject?.opt("version") as? Int ?: 0) < 2) {
            BitmapSaver.copyAsset(context, "language.json", "config")
        }
        if (jsonObject != null) applySubjects(jsonObject, false, context)
        else applySubjects(
            JsonReader.readAsset(context, "language.json"),
            true,
            context
        )

        file = File(basePath, "trainingAi.json")
        if (!file.exists()) BitmapSaver.copyAsset(context, "trainingAi.json", "config")
        val jsonObject2 = JsonReader.readJsonObject(file)
        // A recopy happens here only when the version key is missing or the file is unreadable.
        // Unlike language.json, no minimum version is checked.
        if (jsonObject2?.opt("version") == null) {
            BitmapSaver.copyAsset(context, "trainingAi.json", "config")
        }
        if (jsonObject2 != null) applyTrainingAi(jsonObject2, false, context) else applyTrainingAi(
            JsonReader.readAsset(context, "trainingAi.json"), true, context
        )

        file = File(basePath, "times.json")
        if (!file.exists()) BitmapSaver.copyAsset(context, "times.json", "config")
        val jsonObject1 = JsonReader.readJsonObject(file)
        // An unreadable times.json is skipped with no fallback to the asset, so existing time
        // limits stay untouched.
        if (jsonObject1 != null) loadTimes(jsonObject1)
    }

    fun loadCounts() {
        val context = App.getApplication() ?: return

        val dir = context.filesDir ?: return
        val basePath = File(dir, "config")

        if (!basePath.exists()) basePath.mkdirs()

        val file = File(basePath, "count.json")
        if (file.exists()) {
            // A missing file or a malformed array leaves trainAiOrder unchanged.
            val jsonArray = JsonReader.readJsonArray(file) ?: return
            var ids = AppSettings.trainAiOrder
            // The existing array is reused when it is long enough, so entries past the JSON length
            // keep their old values. For example, a 5-entry order and a 3-entry file overwrite
            // only indexes 0 to 2. A shorter array is replaced by a zero-filled one sized to the
            // file.
            if (ids.size < jsonArray.length()) {
                ids = IntArray(jsonArray.length())
            }
            for (i in 0 until jsonArray.length()) {
                // Entries that are not numbers become 0.
                ids[i] = jsonArray.optInt(i, 0)
            }
            AppSettings.trainAiOrder = ids
        }
    }

    fun loadTimes(jsonObject: JSONObject) {
        val iterator = jsonObject.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            // Keys that are not integers and values that are not ints are skipped silently. For
            // example, {"3":60,"x":5} stores only id 3 with 60 seconds.
            try {
                val id = key.toInt()
                val sec = jsonObject.getInt(key)
                AppSettings.trainAiTimeLimits[id] = sec
            } catch (e: Exception) {
            }
        }
    }
}

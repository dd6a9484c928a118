/*
 * Fans each analytics event and user property out to Firebase Analytics, Umeng MobclickAgent and
 * YFDataAgent, whichever the gating getters allow, then to EventListener callbacks,
 * EventDispatcher and the SDK's optional event tracker. All three track methods share one
 * concurrent map of default parameters. They merge it into the map sent to Umeng and YFDataAgent,
 * while Firebase gets it through setDefaultEventParameters. Call enablePlatforms before tracking,
 * because the per-platform enabled flags start false. The platform list in each log line is built
 * only when EventLog is loggable.
 */
package com.ixtafen.event.analytics

import android.content.Context
import android.os.Bundle
import com.ixtafen.event.EwEventSDK
import com.ixtafen.event.EwEventSDK.EventPlatform
import com.ixtafen.event.callback.EventListener
import com.ixtafen.event.dispatch.CallDispatcher
import com.ixtafen.event.exception.EwAnalyticsException
import com.ixtafen.event.log.EventLog
import com.ixtafen.event.relay.EventDispatcher
import com.ixtafen.pool.prefs.PrefsStore
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.umeng.analytics.MobclickAgent
import java.util.concurrent.ConcurrentHashMap

open class AnalyticsTracker(private val listeners: CallDispatcher<EventListener>) {

    companion object {
        /**
         * Shared by all instances; while true, Umeng stays off unless its config is marked
         * onlyThisPlatform.
         */
        private var platformLocked = false
    }

    /**
     * Concurrent so parameters can be added or removed while a track call copies them;
     * ConcurrentHashMap rejects null keys and values.
     */
    private val defaultParams = ConcurrentHashMap<String, Any>()


    private var firebaseAvailable = false
    private var umengAvailable = false
    private var yifanAvailable = false


    /**
     * Name-to-string cache read by getProperty; this class never writes to it, and subclasses fill
     * it.
     */
    protected val properties = HashMap<String, String>()
    private var firebaseEnabled = false
    private var umengEnabled = false
    private var yifanEnabled = false

    /**
     * A platform marked onlyThisPlatform in its config is on outright. Otherwise it needs
     * enablePlatforms and no other platform claiming exclusivity. Example: with Firebase enabled
     * and Umeng config onlyThisPlatform true, Firebase is false and Umeng is true. If two configs
     * both set onlyThisPlatform, both are on.
     */
    private val isFirebaseEnabled: Boolean get() = firebaseAvailable
        && (EwEventSDK.getFirebaseConfig().onlyThisPlatform
            || (!EwEventSDK.getUmengConfig().onlyThisPlatform && !EwEventSDK.getYifanConfig().onlyThisPlatform && firebaseEnabled))
    /**
     * Same rule as Firebase, with platformLocked as an extra block on the non-exclusive path.
     */
    protected val isUmengEnabled: Boolean get() = umengAvailable
        && (EwEventSDK.getUmengConfig().onlyThisPlatform || (!platformLocked && !EwEventSDK.getFirebaseConfig().onlyThisPlatform && !EwEventSDK.getYifanConfig().onlyThisPlatform && umengEnabled))
    protected val isYifanEnabled: Boolean get() = yifanAvailable
        && (EwEventSDK.getYifanConfig().onlyThisPlatform || (!EwEventSDK.getFirebaseConfig().onlyThisPlatform && !EwEventSDK.getUmengConfig().onlyThisPlatform && yifanEnabled))


    /**
     * Availability must be set before any getter is read, since all three gates test it first.
     */
    init {
        markDependenciesLoaded()
    }

    // Marks each bundled analytics SDK as available
    private fun markDependenciesLoaded() {
        try {
            firebaseAvailable = true
        } catch (e: Throwable) {
        }
        try {
            umengAvailable = true
        } catch (e: Throwable) {
        }
        try {
            yifanAvailable = true
        } catch (e: Throwable) {
        }
    }

    /**
     * Sends the whole current map to Firebase each time, so Firebase's defaults mirror
     * defaultParams; a repeated key just overwrites the old value.
     */
    fun addDefaultEventParameters(context: Context, key: String, value: Any) {
        defaultParams[key] = value
        if (isFirebaseEnabled) {
            FirebaseAnalytics.getInstance(context).setDefaultEventParameters(defaultParams.toBundle())
        }
        EventLog.logInfo("添加默认埋点参数", "名称:$key", "值:$value")
    }

    /**
     * Only turns flags on, so platforms absent from the array keep their earlier state. Throws at
     * the first requested platform whose SDK is not marked available, leaving any earlier ones
     * already enabled.
     */
    fun enablePlatforms(platforms: Array<EventPlatform>) {
        if (platforms.contains(EventPlatform.FIREBASE)) {
            if (!firebaseAvailable) throw EwAnalyticsException("未集成com.google.firebase:firebase-analytics依赖库")
            firebaseEnabled = true
        }
        if (platforms.contains(EventPlatform.UMENG)) {
            if (!umengAvailable) throw EwAnalyticsException("未集成com.umeng.umsdk:common依赖库")
            umengEnabled = true
        }
        if (platforms.contains(EventPlatform.YIFAN)) {
            if (!yifanAvailable) throw EwAnalyticsException("未集成com.fineboost.sdk:dataacqu依赖库")
            yifanEnabled = true
        }
    }

    /**
     * 埋点
     */
    fun trackEvent(context: Context, event: String) {
        // Snapshot so later changes to defaultParams don't alter what this call sends. It is null
        // when there are no defaults, which makes Umeng use the parameterless onEvent.
        val params = if (defaultParams.isNotEmpty()) HashMap<String, Any>(defaultParams) else null
        val platform = if (EventLog.isLoggable) {
            StringBuilder("平台:[")
        } else {
            null
        }
        // Firebase gets no bundle here; its defaults reach it through setDefaultEventParameters.
        if (logFirebase(context, event, null) && EventLog.isLoggable) {
            platform?.append("firebase,")
        }
        if (logUmeng(context, event, params) && EventLog.isLoggable) {
            platform?.append("友盟,")
        }
        if (logYifan(event, params) && EventLog.isLoggable) {
            platform?.append("一帆")
        }
        listeners.notifyListeners { onEvent(event, params) }
        //事件分发
        EventDispatcher.dispatchEvent(context, event, params)
        platform?.append(']')
        EventLog.logInfo("埋点", event, platform?.toString())
        // The tracker gets an empty map rather than null when there are no defaults.
        EwEventSDK.getEventTracker()?.track(event, params ?: HashMap())
    }

    /**
     * 埋点
     */
    fun trackEventBundle(context: Context, event: String, params: Bundle) {
        val platform = if (EventLog.isLoggable) {
            StringBuilder("平台:[")
        } else {
            null
        }
        // Firebase gets the caller's bundle unmerged, relying on setDefaultEventParameters for the
        // defaults.
        if (logFirebase(context, event, params) && EventLog.isLoggable) {
            platform?.append("firebase,")
        }
        // Bundle entries are copied over the defaults, so on a shared key the bundle value wins;
        // null bundle values are skipped.
        val map = HashMap<String, Any>(defaultParams).apply { copyBundleInto(params, this) }
        if (logUmeng(context, event, map) && EventLog.isLoggable) {
            platform?.append("友盟,")
        }
        if (logYifan(event, map) && EventLog.isLoggable) {
            platform?.append("一帆")
        }
        platform?.append(']')
        EventLog.logInfo("埋点", event, map, platform?.toString())
        listeners.notifyListeners { onEvent(event, map) }
        //事件分发
        EventDispatcher.dispatchEvent(context, event, map)
        EwEventSDK.getEventTracker()?.track(event, map)
    }

    /**
     * Map version of trackEventBundle: Firebase gets params through toBundle, and the other sinks
     * get the defaults overlaid with params.
     */
    fun logEvent(context: Context, event: String, params: Map<String, Any>) {
        val platform = if (EventLog.isLoggable) {
            StringBuilder("平台:[")
        } else {
            null
        }
        // Appends the Firebase name whenever Firebase is on; platform is null when logging is off,
        // so the append then does nothing.
        if (isFirebaseEnabled) {
            platform?.append("firebase,")
            logFirebase(context, event, params.toBundle())
        }
        val map = HashMap<String, Any>(defaultParams).apply { putAll(params) }
        if (logUmeng(context, event, map) && EventLog.isLoggable) {
            platform?.append("友盟,")
        }
        if (logYifan(event, map) && EventLog.isLoggable) {
            platform?.append("一帆")
        }
        listeners.notifyListeners { onEvent(event, map) }
        //事件分发
        EventDispatcher.dispatchEvent(context, event, map)
        platform?.append(']')
        EventLog.logInfo("埋点", event, map, platform?.toString())
        EwEventSDK.getEventTracker()?.track(event, map)
    }

    /**
     * Firebase, listeners and dispatch get the value as a string, while YFDataAgent and PrefsStore
     * get the original object. Umeng is not called here.
     */
    open fun setUserProperty(context: Context, propertyName: String, propertyValue: Any) {
        val platform = if (EventLog.isLoggable) {
            StringBuilder("平台:[")
        } else {
            null
        }
        val value = propertyValue.toString()
        if (isFirebaseEnabled) {
            FirebaseAnalytics.getInstance(context).setUserProperty(propertyName, value)
            platform?.append("firebase,")
        }
        if (isYifanEnabled) {
            YFDataAgent.trackUserSet(mapOf(propertyName to propertyValue))
            platform?.append("一帆,")
        }
        // Stored under the property name itself in the ew_analytics store, whatever platforms are
        // enabled.
        PrefsStore.putValue(propertyName, propertyValue, "ew_analytics")
        listeners.notifyListeners { onPropertyChanged(propertyName, value) }
        //属性分发
        EventDispatcher.dispatchProperty(context, propertyName, propertyValue.toString())
        EventLog.logInfo("设置用户属性", "属性名称:$propertyName", "属性值:$value", platform?.toString())
    }

    fun getProperty(name: String): String? {
        return properties[name]
    }

    fun removeDefaultEventParameters(context: Context, key: String) {
        // Removing an absent key logs a null value and still resends the unchanged defaults to
        // Firebase.
        val value = defaultParams.remove(key)
        if (isFirebaseEnabled) {
            FirebaseAnalytics.getInstance(context).setDefaultEventParameters(defaultParams.toBundle())
        }
        EventLog.logInfo("移除默认埋点参数", "名称:$key", "值:$value")
    }

    /**
     * Writes into the given map and returns that same map.
     */
    private fun copyBundleInto(bundle: Bundle, map: HashMap<String, Any>): HashMap<String, Any> {
        bundle.keySet().forEach { key ->
            bundle.get(key)?.let { v -> map[key] = v }
        }
        return map
    }

    private fun logUmeng(context: Context, event: String, map: Map<String, Any>?): Boolean {
        if (isUmengEnabled) {
            // Null means no default parameters, so the plain onEvent overload is used.
            if (map == null) {
                MobclickAgent.onEvent(context, event)
            } else {
                MobclickAgent.onEventObject(context, event, map)
            }
            return true
        } else {
            return false
        }
    }

    private fun logYifan(event: String, map: Map<String, Any>?): Boolean {
        if (isYifanEnabled) {
            // map may be null when trackEvent has no defaults; it is passed on as is.
            YFDataAgent.trackEvents(event, map)
            return true
        } else {
            return false
        }
    }

    private fun logFirebase(context: Context, event: String, bundle: Bundle?): Boolean {
        if (isFirebaseEnabled) {
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
            return true
        } else {
            return false
        }
    }

    /**
     * Known primitive types keep their Bundle type; anything else becomes its toString. For
     * example, a List of 1 and 2 becomes the string [1, 2].
     */
    private fun Map<String, Any>.toBundle(): Bundle {
        val bundle = Bundle()
        for ((key, value) in this) {
            when (value) {
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is String -> bundle.putString(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> {
                    bundle.putString(key, value.toString())
                }
            }

        }
        return bundle
    }
}

package com.ixtafen.event

import android.app.Application
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.event.analytics.AnalyticsTracker
import com.ixtafen.event.analytics.PersistentAnalytics
import com.ixtafen.event.callback.EventListener
import com.ixtafen.event.callback.EventTracker
import com.ixtafen.event.core.VersionManager
import com.ixtafen.event.dispatch.CallDispatcher

/**
 * Entry of the event SDK: starts the analytics for the chosen platforms and hands out the running
 * tracker. Before init, a tracker with no platform enabled answers, so calls are safe.
 */
object EwEventSDK {

    enum class EventPlatform { FIREBASE, UMENG, YIFAN }

    class PlatformConfig {
        /** When set, events go to this platform only. */
        var onlyThisPlatform = false
    }

    private val firebaseConfig = PlatformConfig()
    private val umengConfig = PlatformConfig()
    private val yifanConfig = PlatformConfig()
    private val idleTracker by lazy { AnalyticsTracker(CallDispatcher()) }
    private var tracker: PersistentAnalytics? = null
    private var eventTracker: EventTracker? = null

    @JvmStatic
    fun init(application: Application, platforms: Array<EventPlatform>) {
        if (tracker != null) return
        VersionManager.init(application)
        tracker = PersistentAnalytics(application, platforms, CallDispatcher<EventListener>())
    }

    /** The platform the app's events go to. */
    @JvmStatic
    fun getEventSource(): EventPlatform = EventPlatform.FIREBASE

    @JvmStatic
    fun getEventPlatform(): AnalyticsTracker = tracker ?: idleTracker

    @JvmStatic
    fun getFirebaseConfig() = firebaseConfig

    @JvmStatic
    fun getUmengConfig() = umengConfig

    @JvmStatic
    fun getYifanConfig() = yifanConfig

    @JvmStatic
    fun getProperty(name: String): String? = getEventPlatform().getProperty(name)

    @JvmStatic
    fun setProperty(application: Application, name: String, value: String) {
        getEventPlatform().setUserProperty(application, name, value)
    }

    @JvmStatic
    fun getEventTracker(): EventTracker? = eventTracker

    @JvmStatic
    fun setEventTracker(tracker: EventTracker?) {
        eventTracker = tracker
    }

    @JvmStatic
    fun logAdjustEvent(token: String) {
        Adjust.trackEvent(AdjustEvent(token))
    }
}

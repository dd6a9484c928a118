package com.ixtafen.proxy.core

import android.app.Activity
import android.app.Application
import com.ixtafen.ads.ActivityLifecycleAdapter
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.lib.core.CoreSdk
import com.ixtafen.pool.AppPool
import com.ixtafen.proxy.util.DebugReporter
import com.ixtafen.proxy.util.Lib

/**
 * Brings up the SDK stack for the application: pool, core lib, remote config, analytics, the
 * debugger report rows, then hands the install channel to the callback.
 */
class ProxyInitializer(private val application: Application) : SdkProxy() {
    private var remoteSource: EwConfigSDK.RemoteSource? = null
    private var platforms: Array<out EwEventSDK.EventPlatform> = emptyArray()
    private var analytics = false
    private var reporting = false
    private var callback: ((Boolean, String) -> Unit)? = null

    override fun withDefaults(): ProxyInitializer {
        remoteSource = EwConfigSDK.getFirebaseSource()
        platforms = arrayOf(EwEventSDK.getEventSource())
        return this
    }

    fun withAnalytics(): ProxyInitializer {
        analytics = true
        return this
    }

    override fun withConfig(remoteSource: EwConfigSDK.RemoteSource): ProxyInitializer {
        this.remoteSource = remoteSource
        return this
    }

    override fun withEvents(vararg platforms: EwEventSDK.EventPlatform): ProxyInitializer {
        this.platforms = platforms
        return this
    }

    fun withReporting(): ProxyInitializer {
        reporting = true
        return this
    }

    override fun onChannel(callback: (Boolean, String) -> Unit): ProxyInitializer {
        this.callback = callback
        return this
    }

    override fun start() {
        // The pool first: every prefs read and write goes through the application it holds.
        AppPool.setApplication(application)
        // The resumed activity, for the SDK parts that need a screen (the simulated rewarded ad, interstitials).
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
            override fun onActivityResumed(activity: Activity) = AppPool.put("curActivity", activity)
            override fun onActivityPaused(activity: Activity) = AppPool.remove("curActivity", activity)
        })
        CoreSdk.init(application)
        if (Lib.EwConfigSDK.isSupport()) {
            remoteSource?.let { EwConfigSDK.init(application, it) }
        }
        if (analytics && Lib.EwEventSDK.isSupport()) {
            EwEventSDK.init(application, arrayOf(*platforms))
        }
        if (reporting) {
            DebugReporter.reportAdjustIds()
            DebugReporter.reportPushToken()
            DebugReporter.reportChannels()
            DebugReporter.reportSignHash()
            DebugReporter.reportAdjustTracker()
        }
        callback?.invoke(true, CoreSdk.getChannel() ?: "")
    }
}

/*
 * Application entry point that, when created, stores itself in the companion object, starts the
 * proxy, ad and config libraries, records the device locale in AppSettings, and finally opens the
 * "drawAI" database and keeps a DAO session. The companion gives the rest of the app access to the
 * running App, and most of its accessors need setup to have run first.
 */
package com.learn.draw.sub

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import androidx.multidex.MultiDex

import com.ixtafen.ad.applovin.MaxAdPlatform
import com.ixtafen.ad.base.AdSdk
import com.ixtafen.ad.card.IxtafenAdCard
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.nativead.NativeAdConfig
import com.ixtafen.proxy.core.ProxyInitializer
import com.ixtafen.util.AppUtils
import com.learn.draw.sub.config.ConfigLoader
import com.learn.draw.sub.database.dao.DaoMaster
import com.learn.draw.sub.database.dao.DaoSession
import com.learn.draw.sub.helper.DatabaseHelper
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger

import java.util.Locale

@Suppress("unused")
class App : Application() {


    /**
     * Installs MultiDex through both the AndroidX class and the older support-library class before
     * any other app code runs.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
        android.support.multidex.MultiDex.install(this)

    }

    private var daoMaster: DaoMaster? = null
    private var database: SQLiteDatabase? = null
    var daoSession: DaoSession? = null
        private set

    /**
     * Opens the database through DatabaseHelper and keeps one DaoSession; daoSession stays null
     * until this runs at the end of onCreate, so code that reads it earlier gets null.
     */
    private fun initDatabase() {
        val helper = DatabaseHelper(this, "drawAI")
        database = helper.writableDatabase
        daoMaster = DaoMaster(database!!)
        daoSession = daoMaster?.newSession()
    }
    override fun onCreate() {
        // Stored first, so App.instance and App.context already work inside the library calls that
        // follow.
        setup(this)
        Logger.d("SafeDK|SafeDK: App> Lcom/learn/draw/sub/App;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()

        ProxyInitializer(this)
                .withDefaults()
                .withAnalytics()
                .withConfig(EwConfigSDK.getFirebaseSource())
                .withEvents(EwEventSDK.getEventSource())
                .withReporting()
                .onChannel { isStart, channel ->
                    AppUtils.handleChannel(this, isStart, channel, false, null, null)
                }
                .start()
        // PremiumCheck is handed to the ad platform as the check for users who should not see ads.
        AdSdk.init(
            this,
            MaxAdPlatform.Builder()
                .setVideoId("YOUR_VIDEO_AD_UNIT_ID")
                .setBannerId("YOUR_BANNER_AD_UNIT_ID", true)
                .setInterstitialId("YOUR_INTERSTITIAL_AD_UNIT_ID")
                .setNoAdUserCheck(PremiumCheck)
                .enableDebug()
                .build()
        )
        // For a default locale of en_US this yields "en" and "US"; the defaults in AppSettings
        // apply only until this runs.
        AppSettings.languageCode = Locale.getDefault().language.lowercase(Locale.getDefault())
        AppSettings.countryCode = Locale.getDefault().country.uppercase(Locale.getDefault())
        NativeAdConfig.setValue("ixtafenAppId", "YOUR_APP_ID")
        IxtafenAdCard.init(this, "YOUR_APP_ID", "Google Play")
        ConfigLoader.init(this)
        initDatabase()
    }

    companion object {
        lateinit var instances: App

        /**
         * Reading instance or context before setup throws UninitializedPropertyAccessException
         * from the lateinit; getInstance and getApplication return null instead.
         */
        @get:JvmName("instance")
        val instance: App
            get() = instances

        /** Null before onCreate has run. */
        fun getInstance(): App? = if (::instances.isInitialized) instances else null

        fun getApplication(): Context? = getInstance()

        val context: Context
            get() = instances

        fun setup(app: App) {
            instances = app
        }
    }
}

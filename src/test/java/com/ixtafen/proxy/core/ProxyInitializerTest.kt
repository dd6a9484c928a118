package com.ixtafen.proxy.core

import android.content.Context
import android.os.Looper
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.event.analytics.PersistentAnalytics
import com.ixtafen.lib.core.CoreSdk
import com.ixtafen.pool.AppPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** App.onCreate's ProxyInitializer chain, seen through what each part it starts leaves behind. */
@RunWith(RobolectricTestRunner::class)
class ProxyInitializerTest {

    companion object {
        /** Runs before the app is created: the install channel the SDK config holds at start. */
        @JvmStatic
        @BeforeClass
        fun setChannel() {
            CoreSdk.getConfig().setChannel("store_a")
        }
    }

    @Test
    fun appStartBringsUpTheSdkStack() {
        val app = RuntimeEnvironment.getApplication()
        fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
        assertSame(app, AppPool.getApplication())
        // CoreSdk recorded the first launch; the config SDK its lib version (a new install) and source
        assertTrue(prefs("ixtafen-sdk").contains("ixtafen_sdk_uuid"))
        assertEquals(61, prefs("ew_analytics_config").getInt("libFirstVersion", 0))
        assertEquals(EwConfigSDK.RemoteSource.FIREBASE.source, prefs("ew_analytics_config").getInt("remote_source", 0))
        // the event SDK: VersionManager's record and the persistent tracker
        assertEquals(56, prefs("ew_analytics_event").getInt("libCurrentVersion", 0))
        assertTrue(EwEventSDK.getEventPlatform() is PersistentAnalytics)
        // the Firebase source is started (1), and ready (2) once its fetched values are active
        assertEquals(1, EwConfigSDK.getFirebaseSource().loadState())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, EwConfigSDK.getFirebaseSource().loadState())
        // the channel callback (AppUtils.handleChannel) stored the channel
        assertEquals("store_a", prefs("sp_ixtafen").getString("first_channel", null))
        assertEquals("store_a", prefs("sp_ixtafen").getString("channel", null))
    }
}

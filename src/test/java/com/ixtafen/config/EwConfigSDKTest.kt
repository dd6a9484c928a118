package com.ixtafen.config

import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtafen.config.EwConfigSDK.ValueSource
import com.ixtafen.event.EwEventSDK
import com.learn.draw.sub.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File

/** Remote config as the app reads it: defaults, fetched values, and the rules in between. */
@RunWith(RobolectricTestRunner::class)
class EwConfigSDKTest {

    companion object {
        /** Runs before the app starts: the values the Firebase stand-in fetches, and adb overrides on. */
        @JvmStatic
        @BeforeClass
        fun remoteValues() {
            val file = File.createTempFile("remote_config", ".json")
            file.writeText("""{"interstitial_ad": "45", "upload_perfectdraw_data": "false", "adctrl": " ",
                "ab_group": "B", "banner_gap": "x",
                "params_config": {"interstitial_ad": {"bind_property": "ab_group", "append_AbTest": true}}}""")
            System.setProperty("firebase.remoteconfig.file", file.path)
            ShadowSystemProperties.override("debug.ewanalytics.config", "true")
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun defaultsUntilFetchedValuesAreActive() {
        // AppSettings read its parameters in App.onCreate, before the fetch was activated
        assertEquals(30, AppSettings.interstitialInterval)
        assertTrue(AppSettings.uploadEnabled)
        idle()
        assertEquals(45, EwConfigSDK.getIntParam("interstitial_ad", 30))
        assertEquals(ValueSource.REMOTE, EwConfigSDK.getParam("interstitial_ad").getSource())
        assertFalse(EwConfigSDK.getBooleanParam("upload_perfectdraw_data", true))
        assertEquals(4, EwConfigSDK.getIntParam("not_remote", 4))
        assertEquals(ValueSource.STATIC, EwConfigSDK.getParam("not_remote").getSource())
    }

    @Test
    fun overridesFallbacksAndAbReport() {
        idle()
        // an adb override wins over the remote value
        ShadowSystemProperties.override("debug.ewanalytics.config.banner_gap", "12")
        assertEquals(12, EwConfigSDK.getIntParam("banner_gap", 3))
        assertEquals(ValueSource.FORCE_ADB, EwConfigSDK.getParam("banner_gap").getSource())
        // a blank remote value counts as missing; one of another type gives the default
        assertEquals(ValueSource.STATIC, EwConfigSDK.getParam("adctrl").getSource())
        assertEquals(5, EwConfigSDK.getIntParam("ab_group", 5))
        // reading a remote value bound to a property (params_config) reports it as an A/B user property
        EwConfigSDK.getIntParam("interstitial_ad", 30)
        assertEquals("B", EwEventSDK.getProperty("ab_group"))
        assertEquals("B", FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).userProperties["abtest"])
    }
}

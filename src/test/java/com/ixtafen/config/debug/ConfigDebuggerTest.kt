package com.ixtafen.config.debug

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.EwConfigSDK.ValueSource
import com.ixtafen.debugger.DebuggerRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

/** The console's "在线参数" rows in a debuggable build with the debugger on. */
@RunWith(RobolectricTestRunner::class)
class ConfigDebuggerTest {

    companion object {
        /** Runs before the app starts: the debugger switched on by its system property. */
        @JvmStatic
        @BeforeClass
        fun enableDebugger() = ShadowSystemProperties.override("debug.ixtafen.debugger", "true")
    }

    @Test
    fun eachReadKeyHasOneRowAndAConsoleEditWins() {
        val group = DebuggerRegistry.findItem("app_config")!!
        // AppSettings' reads at start made a row per key; reading again adds none
        assertTrue(group.any { it is ConfigItem && it.configKey == "interstitial_ad" })
        val size = group.size
        EwConfigSDK.getIntParam("interstitial_ad", 30)
        assertEquals(size, group.size)
        // with the edit switch on, a value edited in the console wins
        ConfigDebugger.configSwitch!!.applyValue(true)
        DebuggerRegistry.valueCache.put("config_interstitial_ad", "60")
        assertEquals(60, EwConfigSDK.getIntParam("interstitial_ad", 30))
        assertEquals(ValueSource.FORCE_DEBUG, EwConfigSDK.getParam("interstitial_ad").getSource())
    }
}

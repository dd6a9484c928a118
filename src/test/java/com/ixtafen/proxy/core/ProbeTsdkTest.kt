package com.ixtafen.proxy.core

import android.content.pm.ApplicationInfo
import android.os.Looper
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.pool.AppPool
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProbeTsdkTest {
    @Test
    fun probe() {
        val app = RuntimeEnvironment.getApplication()
        println("PROBE app=${app.javaClass} pool=${AppPool.getApplication()} dbg=${app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE}")
        println("PROBE state=${EwConfigSDK.getFirebaseSource().loadState()} platform=${EwEventSDK.getEventPlatform().javaClass}")
        for (n in listOf("sp_ixtafen", "ew_analytics", "ew_analytics_event", "ew_analytics_config", "ixtafen-sdk", "debugger_info"))
            println("PROBE $n ${app.getSharedPreferences(n, 0).all}")
        shadowOf(Looper.getMainLooper()).idle()
        println("PROBE state2=${EwConfigSDK.getFirebaseSource().loadState()}")
    }
}

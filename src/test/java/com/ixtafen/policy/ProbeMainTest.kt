package com.ixtafen.policy

import android.os.Looper
import android.view.View
import app.prefs.PrefUtil
import com.learn.draw.sub.activity.MainActivity
import com.ixtafen.transmit.TransmitActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProbeMainTest {
    @Test
    fun probe() {
        val t0 = System.currentTimeMillis()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("DBG built in " + (System.currentTimeMillis() - t0) + " latest=" + ShadowDialog.getLatestDialog() + " shown=" + ShadowDialog.getShownDialogs())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ew_policy_agree).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("DBG accept=" + PrefUtil.getBoolean(main, "acceptPolicy", false))
        main.launchActivity(TransmitActivity::class.java)
        val started = shadowOf(main).nextStartedActivityForResult
        val draw = Robolectric.buildActivity(TransmitActivity::class.java, started.intent).setup().get()
        draw.addSendFlag(16384, true)
        draw.finish()
        shadowOf(main).receiveResult(started.intent, shadowOf(draw).resultCode, shadowOf(draw).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        println("DBG after result latest=" + ShadowDialog.getLatestDialog() + " showing=" + ShadowDialog.getLatestDialog().isShowing)
    }
}

package com.ixtafen.ads

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import com.adjust.sdk.Adjust
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.learn.draw.sub.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The install referrer, read from the store's referrer service once SdkX runs, reaches Adjust once. */
@RunWith(RobolectricTestRunner::class)
class InstallReferrerTrackerTest {

    private fun runUntil(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun referrerReachesAdjustOncePerInstall() {
        val app = RuntimeEnvironment.getApplication()
        // A store with the referrer service, answering as the service does.
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = store.packageName; versionCode = 80837300 })
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store)
        pm.addResolveInfoForIntent(bind, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = store.packageName; name = store.className }
        })
        var asked = 0
        val service = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle {
                asked++
                return Bundle().apply { putString("install_referrer", "utm_source=test_campaign") }
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, service)

        // MainActivity starts SdkX, which registers the tracker; the next screen created asks the store.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        runUntil { true }
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        runUntil { next.preferences().getBoolean("checkedInstallReferrer", false) }
        assertEquals("utm_source=test_campaign", Adjust.getDefaultInstance().referrer)

        // Once handed to Adjust, the tracker of a later launch does not ask again.
        InstallReferrerTracker().onActivityCreated(next, null)
        runUntil { false }
        assertEquals(1, asked)
    }
}

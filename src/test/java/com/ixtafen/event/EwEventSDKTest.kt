/*
 * Checks the event tracker that EwEventSDK hands out at app start. Default parameters added to it
 * ride along on each later event until they are removed. A user property set through it reaches
 * the analytics instance, the SDK's own lookup and the "ew_analytics" preferences, and a newly
 * built PersistentAnalytics reads it back from there.
 */
package com.ixtafen.event

import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtafen.event.analytics.PersistentAnalytics
import com.ixtafen.event.dispatch.CallDispatcher
import com.ixtafen.pool.prefs.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Events and user properties through the tracker the app start made. */
@RunWith(RobolectricTestRunner::class)
class EwEventSDKTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eventsCarryDefaultParameters() {
        val events = EwEventSDK.getEventPlatform()
        events.addDefaultEventParameters(app, "ad_id", "banner1")
        events.logEvent(app, "ad_show", mapOf("flags" to "has_ad"))
        events.trackEvent(app, "app_open")
        events.removeDefaultEventParameters(app, "ad_id")
        events.trackEvent(app, "app_close")
        // takeLast(3) keeps only the events logged by this test, so anything logged earlier in the
        // same application does not matter. The order must match the calls above.
        val logged = FirebaseAnalytics.getInstance(app).loggedEvents.takeLast(3)
        assertEquals(listOf("ad_show", "app_open", "app_close"), logged.map { it.name })
        assertEquals("banner1", logged[0].params.getString("ad_id"))
        assertEquals("has_ad", logged[0].params.getString("flags"))
        assertEquals("banner1", logged[1].params.getString("ad_id"))
        // app_close was tracked after removeDefaultEventParameters, so the ad_id default no longer
        // appears on it.
        assertNull(logged[2].params.getString("ad_id"))
    }

    @Test
    fun userPropertiesSurviveARestart() {
        EwEventSDK.getEventPlatform().setUserProperty(app, "auth_mode", "UnAuth")
        assertEquals("UnAuth", FirebaseAnalytics.getInstance(app).userProperties["auth_mode"])
        assertEquals("UnAuth", EwEventSDK.getProperty("auth_mode"))
        // A substring match on the stored string shows that the value was persisted, without
        // depending on how the map is encoded there.
        assertTrue(PrefsStore.getPreferences("ew_analytics")!!.getString("properties_map", "")!!.contains("UnAuth"))
        // the next start's tracker restores the properties from prefs
        val next = PersistentAnalytics(app, arrayOf(EwEventSDK.EventPlatform.FIREBASE), CallDispatcher())
        // The new tracker is given no property before this lookup, so the value can only come from
        // state it loaded when it was built.
        assertEquals("UnAuth", next.getProperty("auth_mode"))
    }
}

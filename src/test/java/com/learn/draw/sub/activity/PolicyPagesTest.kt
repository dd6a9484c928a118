/*
 * Builds each web page activity in Robolectric, advances the main looper past its delayed load,
 * and checks the HTML last given to the WebView through loadDataWithBaseURL. Every test goes
 * through webView, so each one depends on the page having loaded within the time idled there.
 */
package com.learn.draw.sub.activity

import android.os.Looper
import android.webkit.WebView
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The privacy, terms and subscription-info pages, as the menu and the subscription dialog open them. */
@RunWith(RobolectricTestRunner::class)
class PolicyPagesTest {

    /**
     * The 300 ms idle covers the 200 ms delay; with a shorter idle the shadow's last load stays
     * empty and the data reads below fail.
     */
    private fun webView(type: Class<out android.app.Activity>): WebView {
        val activity = Robolectric.buildActivity(type).setup().get()
        // the policy pages load their text 200 ms after the screen starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return activity.findViewById(R.id.web_view)
    }

    @Test
    fun policyAndTermsPagesShowTheirText() {
        val policy = shadowOf(webView(PolicyActivity::class.java)).lastLoadDataWithBaseURL.data
        val terms = shadowOf(webView(TermActivity::class.java)).lastLoadDataWithBaseURL.data
        assertTrue(policy.contains("Privacy Policy"))
        assertTrue(terms.contains("Terms of Service"))
        // A leftover {account} means the placeholder was not filled in one of the two pages.
        assertFalse(policy.contains("{account}") || terms.contains("{account}"))
    }

    @Test
    fun subscribeInfoFillsThePrices() {
        val html = shadowOf(webView(SubscribeInfoActivity::class.java)).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Weekly: \$5.99"))
        assertTrue(html.contains("Yearly: \$59.99"))
        // No brace at all means every placeholder in the template was replaced, not just the two
        // prices.
        assertFalse(html.contains("{"))
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun subscribeInfoInChineseForChina() {
        val html = shadowOf(webView(SubscribeInfoActivity::class.java)).lastLoadDataWithBaseURL.data
        // Only the label is localized; the price keeps its dollar text.
        assertTrue(html.contains("周订阅: \$5.99"))
        assertEquals(-1, html.indexOf("{"))
    }
}

/*
 * Runs the house ad card end to end against an HTTP server on a local port that serves a two-card
 * list and an image. hasAd is polled until its callback fires, then show must start
 * AdCardActivity. The page's RecyclerView is laid out so both titles can be read, and clicking the
 * first card's button must open its market link. The server is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package com.ixtafen.ad.card

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** The house ad card as App (init), the menus (hasAd) and their click (show) use it, with a local card server. */
@RunWith(RobolectricTestRunner::class)
class IxtafenAdCardTest {

    /**
     * Answers every request on the path with status 200, the exact body length and the body; use
     * closes the stream so the exchange completes.
     */
    private fun serve(path: String, body: ByteArray) = server.createContext(path) { exchange ->
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * Port 0 lets the system pick a free port, read back from server.address to build the base
     * URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Test
    fun menuEntryOpensTheCardPage() {
        val base = "http://127.0.0.1:${server.address.port}"
        // Only the first card has a url, so its button is the one clicked below; both cards point
        // at the same served image.
        serve("/cards", """[{"type":1,"title":"Color Book","content":"Color it","button":"Go","image_url":"$base/img.png","url":"market://details?id=x.y"},
            {"type":1,"title":"Puzzle","content":"Solve it","button":"Play","image_url":"$base/img.png"}]""".toByteArray())
        serve("/img.png", Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0))
        server.start()
        // Set before hasAd runs, so the card list is fetched from the local server.
        System.setProperty("ixtafen.adcard.url", "$base/cards")
        try {
            var visible: Boolean? = null
            IxtafenAdCard.hasAd(RuntimeEnvironment.getApplication()) { visible = it }
            // Polls up to 50 times at 100 ms, about 5 seconds, idling the main looper each round
            // so a callback posted there can set visible; once it is set, the remaining rounds do
            // nothing.
            repeat(50) { if (visible == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
            assertEquals(true, visible)

            val menu = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            IxtafenAdCard.show(menu)
            val opened = shadowOf(menu).nextStartedActivity
            assertEquals(AdCardActivity::class.java.name, opened.component?.className)
            val page = Robolectric.buildActivity(AdCardActivity::class.java, opened).setup().get()
            val list = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
            // A RecyclerView creates no row views until it is measured and laid out, so a 480 by
            // 2000 pass is forced to bind both rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 2000)
            val rows = (0 until list.childCount).map { list.getChildAt(it) }
            assertEquals(listOf("Color Book", "Puzzle"), rows.map { it.findViewById<TextView>(R.id.tvTitle).text.toString() })
            rows[0].findViewById<View>(R.id.tvGo).performClick()
            val go = shadowOf(page).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, go.action)
            assertEquals("market://details?id=x.y", go.dataString)
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0)
        }
    }
}

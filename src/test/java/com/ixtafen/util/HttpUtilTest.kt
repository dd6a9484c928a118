/*
 * Tests HttpUtil's file download and JSON fetch against an in-process HTTP server on a loopback
 * port. The server serves a small JSON body only at /subject.json. The success test checks the
 * written file, the URL passed to the callback and the parsed object. The failure test checks that
 * a missing path and a stopped server both return false or null and leave an existing file
 * unchanged. Only the connection failure is reported.
 */
package com.ixtafen.util

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress

/** Downloads and JSON fetches from a local server. */
@RunWith(RobolectricTestRunner::class)
class HttpUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port, which url reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/subject.json") { ex ->
            val body = """{"id": 7}""".toByteArray()
            // The declared length equals the body's byte count, so the response is sent with a
            // fixed length.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @After
    fun stop() = server.stop(0)

    @Test
    fun downloadsFileAndFetchesJson() {
        val out = File(app.filesDir, "subject.json")
        var reported: String? = null
        // On success downloadFile returns true and passes the URL to the callback.
        assertTrue(HttpUtil.downloadFile(url("/subject.json"), out, app, 5000) { reported = it })
        assertEquals("""{"id": 7}""", out.readText())
        assertEquals(url("/subject.json"), reported)
        assertEquals(7, HttpUtil.fetchJson(url("/subject.json"), 5000)!!.getInt("id"))
    }

    @Test
    fun failedDownloadKeepsTheOldFileAndReportsTheError() {
        val out = File(app.filesDir, "kept.json").apply { writeText("old") }
        val reports = ArrayList<String>()
        // not found: no file change, no report
        assertFalse(HttpUtil.downloadFile(url("/missing.json"), out, app, 5000) { reports.add(it) })
        assertNull(HttpUtil.fetchJson(url("/missing.json"), 5000))
        // server gone: the error is reported after the url
        val gone = url("/subject.json")
        server.stop(0)
        assertFalse(HttpUtil.downloadFile(gone, out, app, 5000) { reports.add(it) })
        assertEquals("old", out.readText())
        assertEquals(1, reports.size)
        // The report starts with the URL and a tab, followed by the error text.
        assertTrue(reports[0].startsWith("$gone\t"))
    }
}

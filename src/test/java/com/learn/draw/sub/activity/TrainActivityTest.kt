/*
 * Drives TrainActivity under Robolectric the way the training tab launches it, using rows seeded
 * from the bundled word list and a local HTTP server that records whatever the upload code posts.
 * Each test seeds two pending rows and launches through a TransmitActivity host, so the screen
 * gets the same intent extras as a real launch. It draws by dispatching synthetic touch events,
 * then waits for the broadcast the screen sends once its work is done. The broadcast's "tid" is
 * handed to CloudSync by hand, and the test takes the resulting request from the shared queue to
 * check its path and multipart fields. The server starts once per class, and its URL reaches the
 * app through a system property set before any test runs.
 */
package com.learn.draw.sub.activity

import android.content.Intent
import app.prefs.PrefUtil
import android.graphics.BitmapFactory
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.config.CloudSync
import com.learn.draw.sub.config.ConfigLoader
import com.learn.draw.sub.config.JsonReader
import com.learn.draw.sub.config.SerializationUtil
import com.learn.draw.sub.helper.entity.Training
import com.learn.draw.sub.repository.TrainingRepository
import com.my.fast.scan.R
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** "Teach me to draw": started from the training tab with a pending row, drawn, saved and sent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrainActivityTest {
    private lateinit var app: App
    /**
     * Row ids of the two seeded words, in the order the word list yields them; the last-done test
     * needs the second row so it can mark it complete.
     */
    private lateinit var ids: List<Long>

    @Before
    fun seed() {
        // As the first start does: the word list is loaded and each word becomes a pending row.
        app = App.instance
        ConfigLoader.loadConfig(app)
        // Only the key names of the "lng" object are used, and only the first two of them.
        val words = JsonReader.readAsset(app, "trainingAi.json").getJSONObject("lng").keys().asSequence().take(2)
        // saveTraining returns the new row id, and status 0 leaves each row pending.
        ids = words.map { w -> TrainingRepository().saveTraining(Training().also { it.name = w; it.status = 0 })!! }.toList()
    }

    /** As TrainingFragment does: "id" and flag 64 through a TransmitActivity host. */
    private fun start(id: Long): ActivityController<TrainActivity> {
        val host = Robolectric.buildActivity(TransmitActivity::class.java).setup().get()
        host.addSendLongExtra("id", id)
        host.addSendFlag(64, true)
        host.launchActivity(TrainActivity::class.java)
        // Robolectric records the intent the host tried to start instead of launching it, so the
        // TrainActivity built from it gets exactly the extra and flag set above.
        val intent: Intent = shadowOf(host).nextStartedActivityForResult.intent
        // Idling runs the main-looper work posted during setup, so views are laid out and loaded
        // before the test touches them.
        return Robolectric.buildActivity(TrainActivity::class.java, intent).setup().also { idle() }
    }

    @Test
    fun doneSavesTheDrawingAndSendsItsStrokes() {
        val controller = start(ids[0])
        val activity = controller.get()
        val training = TrainingRepository().findTrainingById(ids[0])!!
        // The title must show the string that AppSettings.stringMap holds for the row's key.
        assertTrue(activity.findViewById<TextView>(R.id.title).text.contains(AppSettings.stringMap!![training.key]!!))
        val canvas = activity.findViewById<View>(R.id.canvas)
        draw(canvas, 0.2f, 0.2f, 0.8f, 0.2f)
        draw(canvas, 0.2f, 0.8f, 0.8f, 0.8f)
        // Undo drops the second stroke at y = 0.8, and redo becoming enabled shows that stroke is
        // kept for redo rather than discarded.
        activity.findViewById<View>(R.id.undo).performClick()
        assertTrue(activity.findViewById<View>(R.id.redo).isEnabled)
        activity.findViewById<View>(R.id.done).performClick()

        val upload = awaitBroadcast("com.training.ai.upload_action")
        val saved = TrainingRepository().findTrainingById(ids[0])!!
        // Bit 0 of state is set once the drawing is saved.
        assertEquals(1, saved.state and 1)
        // The undone stroke is gone from the saved image: white where it was, black on the kept one.
        val image = File(saved.imagePath).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // -0x1 is opaque white in ARGB; the samples are taken at the horizontal middle of the two
        // strokes, at 8/10 and 2/10 of the height.
        assertEquals(-0x1, image.getPixel(image.width / 2, image.height * 8 / 10))
        assertEquals(0xFF000000.toInt(), image.getPixel(image.width / 2, image.height * 2 / 10))
        assertTrue(File(saved.thumbPath).exists())
        // Strokes: header (state -1, rgb, width 2), points scaled to 0..1000, then the undo marker.
        val ints = SerializationUtil.bytesToInts(saved.content)
        assertEquals(listOf(-1, 0, 2), ints.take(3))
        // ints[3] is the first x: the stroke starts at 0.2 of the width, and 0.2 × 1000 = 200,
        // allowing 1 either way for rounding.
        assertEquals(200f, ints[3].toFloat(), 1f)
        assertEquals(listOf(-2, 0, 0), ints.takeLast(3))

        // MainActivity hands the broadcast to CloudSync, which posts the strokes to the server.
        CloudSync.scheduleUpload(upload.getLongExtra("tid", -1))
        // poll waits up to 10 s for the server thread to record the request, which arrives as a
        // path and body pair.
        val (path, body) = requests.poll(10, TimeUnit.SECONDS)!!
        assertEquals("/draw", path)
        // The multipart field named target must carry the row's key as plain text.
        assertTrue(body.contains("name=\"target\"\r\nContent-Type: text/plain\r\n\r\n${training.key}\r\n"))
        assertTrue(body.contains("name=\"count\"\r\nContent-Type: text/plain\r\n\r\n3\r\n"))

        // The result is read after pause, stop and finish, so it reflects what the screen set
        // while leaving; its tid must be the row id.
        controller.pause().stop()
        activity.finish()
        assertEquals(ids[0], shadowOf(activity).resultIntent.getLongExtra("tid", -1))
    }

    @Test
    fun skipMarksTheRowAndSendsTheWord() {
        val activity = start(ids[0]).get()
        activity.findViewById<View>(R.id.next).performClick()
        val skip = awaitBroadcast("com.training.ai.skip_action")
        // Skipping sets bit 3 (value 8) of state.
        assertEquals(8, TrainingRepository().findTrainingById(ids[0])!!.state and 8)
        CloudSync.scheduleSkipReport(skip.getLongExtra("tid", -1))
        val (path, body) = requests.poll(10, TimeUnit.SECONDS)!!
        assertEquals("/skip", path)
        assertTrue(body.contains(TrainingRepository().findTrainingById(ids[0])!!.key))
    }

    /** After the last pending word the all-done dialog comes once, and closing it leaves the screen. */
    @Test
    fun lastDoneShowsAllDoneThenLeaves() {
        // Completing the second row leaves the first as the only pending word, so finishing it is
        // the last one.
        TrainingRepository().findTrainingById(ids[1])!!.let { it.complete(); TrainingRepository().updateTraining(it) }
        val activity = start(ids[0]).get()
        draw(activity.findViewById(R.id.canvas), 0.3f, 0.3f, 0.7f, 0.7f)
        activity.findViewById<View>(R.id.done).performClick()
        awaitBroadcast("com.training.ai.upload_action")
        // Advancing the looper clock 5 s runs delayed work, which includes showing the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        dialog.findViewById<View>(R.id.cancel).performClick()
        idle()
        assertTrue(activity.isFinishing)
        // show_all_done turning false after the dialog is what keeps it to one showing.
        assertFalse(PrefUtil.getBoolean(app, "show_all_done", true))
    }

    private fun awaitBroadcast(action: String): Intent {
        // Polls 200 times, 25 ms apart, so about 5 s in all; lastOrNull returns the newest
        // broadcast with the action.
        repeat(200) {
            shadowOf(app).broadcastIntents.lastOrNull { it.action == action }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no $action")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A straight stroke between two points given as fractions of the view's size. */
    private fun draw(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        // Fractions become pixels against the laid-out size, so 0.2 on a 500 px wide view gives x
        // = 100.
        val w = view.width.toFloat()
        val h = view.height.toFloat()
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0))
        // Ten moves at f = 0.1 to 1.0, 10 ms apart, so the last move lands on the end point and UP
        // repeats it at 120 ms.
        for (i in 1..10) {
            val f = i / 10f
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * f) * w, (y0 + (y1 - y0) * f) * h, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0))
    }

    companion object {
        /**
         * Shared by every test and filled on the server's thread; the blocking queue keeps arrival
         * order and lets a test wait with poll.
         */
        val requests = LinkedBlockingQueue<Pair<String, String>>()
        private lateinit var server: HttpServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Port 0 lets the system pick a free loopback port, and backlog 0 takes the system
            // default.
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // ISO-8859-1 maps each byte to one char, so a body with binary parts still decodes and
            // its text fields can be matched with contains.
            server.createContext("/") { ex ->
                requests.add(ex.requestURI.path to String(ex.requestBody.readBytes(), Charsets.ISO_8859_1))
                // A length of -1 sends status 200 with no response body.
                ex.sendResponseHeaders(200, -1)
                ex.close()
            }
            server.start()
            System.setProperty("app.server.url", "http://127.0.0.1:${server.address.port}")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop(0)
    }
}

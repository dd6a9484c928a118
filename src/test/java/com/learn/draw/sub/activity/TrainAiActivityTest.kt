/*
 * Drives TrainAiActivity, the copy-a-picture screen, with rows whose content is a small SVG: a red
 * block with a black outline on white. Tests launch through a TransmitActivity host as the
 * perfect-draw tab does, colour in with horizontal strokes, press done, and wait for the upload
 * broadcast carrying the row's id before reading the saved score. The first test then calls
 * FirebaseSync.uploadDraft itself, with Storage redirected to a temporary folder. It compares the
 * stroke file written there with the row's stroke bytes.
 */
package com.learn.draw.sub.activity

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.App
import com.learn.draw.sub.config.FirebaseSync
import com.learn.draw.sub.helper.entity.TrainAi
import com.learn.draw.sub.painting.TrainAiCanvas
import com.learn.draw.sub.repository.TrainAiRepository
import com.my.fast.scan.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** Perfect Draw: started from the perfect-draw tab with a picture to copy, scored, saved and uploaded. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrainAiActivityTest {
    /**
     * A fresh folder for each test; it only serves as the Storage root once the system property
     * below points to it.
     */
    @get:Rule
    val storage = TemporaryFolder()

    /** A white background, a red block to colour in, and its black outline as the guide. */
    private val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"180\" height=\"130\" viewBox=\"0 0 180 130\">" +
        "<rect width=\"180\" height=\"130\" fill=\"#ffffff\"/><rect x=\"40\" y=\"30\" width=\"100\" height=\"70\" fill=\"#ff0000\"/>" +
        "<rect x=\"40\" y=\"30\" width=\"100\" height=\"70\" fill=\"none\" stroke=\"#000000\" stroke-width=\"2\"/></svg>"

    /**
     * Every row copies the same SVG, and the upload check expects the image under a folder named
     * by num.
     */
    private fun seed(num: Int): Long =
        TrainAiRepository().saveTrainAi(TrainAi().also { it.num = num; it.state = 32; it.content = svg })!!

    /** As TrainAiFragment does: "id" and flag 32 through a TransmitActivity host. */
    private fun start(id: Long): TrainAiActivity {
        val host = Robolectric.buildActivity(TransmitActivity::class.java).setup().get()
        host.addSendLongExtra("id", id)
        host.addSendFlag(32, true)
        host.launchActivity(TrainAiActivity::class.java)
        val intent: Intent = shadowOf(host).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(TrainAiActivity::class.java, intent).setup().get().also { idle() }
    }

    /** Draws horizontal strokes at the given heights (fractions of the canvas) with the widest line. */
    private fun colourIn(activity: TrainAiActivity, vararg ys: Float) {
        // line_3 selects the widest line, so the strokes cover as much of the block as possible.
        activity.findViewById<View>(R.id.line_3).performClick()
        // Each stroke runs from 0.27 to 0.73 of the canvas width.
        ys.forEach { draw(activity.findViewById(R.id.canvas), 0.27f, it, 0.73f, it) }
    }

    /** Done, then the score the screen saved once the draft upload is announced. */
    private fun done(activity: TrainAiActivity, id: Long): Int {
        activity.findViewById<View>(R.id.done).performClick()
        // Matching on tid keeps an earlier row's upload broadcast from counting; the wait is at
        // most 200 × 25 ms.
        repeat(200) {
            if (shadowOf(App.instance).broadcastIntents.any { it.action == "com.train.ai.upload_action" && it.getLongExtra("tid", -1) == id }) {
                return TrainAiRepository().findTrainAiById(id)!!.score
            }
            Thread.sleep(25)
        }
        throw AssertionError("no upload broadcast")
    }

    @Test
    fun closeCopyScoresHigherThanFarOneAndItsDraftIsUploaded() {
        // Two separate rows, so the near and far copies each get their own screen and score.
        val near = seed(318)
        val far = seed(319)
        val activity = start(near)
        // The fill colours make the palette, background last, so drawing starts in red.
        assertEquals(Color.RED, activity.findViewById<TrainAiCanvas>(R.id.canvas).color)
        // Six strokes 0.08 apart cover the block band; in the picture the block spans about 0.23
        // to 0.77 of the height (30 to 100 of 130), while the far strokes at 0.04 and 0.96 lie
        // outside it.
        colourIn(activity, 0.3f, 0.38f, 0.46f, 0.54f, 0.62f, 0.7f)
        val nearScore = done(activity, near)
        val other = start(far)
        colourIn(other, 0.04f, 0.96f)
        val farScore = done(other, far)
        // The near copy must both pass 50000 and beat the far one.
        assertTrue("$nearScore > $farScore", nearScore > 50000 && nearScore > farScore)

        // The score counts up on screen as the percentage.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // The shown value is the score divided by 1000 in integer math, so 63500 shows "63"; a
        // second of looper time lets the count-up reach it.
        assertEquals((nearScore / 1000).toString(), activity.findViewById<TextView>(R.id.score).text.toString())

        // MainActivity hands the broadcast to FirebaseSync, which writes image and strokes into Storage.
        System.setProperty("firebase.storage.dir", storage.root.absolutePath)
        // The storage dir property must be set before this call for the files to land in the
        // temporary folder.
        FirebaseSync.uploadDraft(near)
        val saved = TrainAiRepository().findTrainAiById(near)!!
        assertTrue(saved.active && java.io.File(saved.imagePath).exists() && java.io.File(saved.thumbnailPath).exists())
        // The folder is walked again on each call and gives null until a .bt file exists.
        val uploaded = { storage.root.walk().firstOrNull { it.name.endsWith(".bt") }?.readBytes() }
        // Waits up to 200 × 25 ms for the write to finish; a null read never equals the saved
        // bytes.
        for (i in 0 until 200) if (!saved.strokeData.contentEquals(uploaded())) Thread.sleep(25)
        assertArrayEquals(saved.strokeData, uploaded())
        // The image must sit under images/ plus the row's num, here 318.
        assertTrue(storage.root.walk().any { it.name.endsWith(".png") && it.path.contains("images/318/") })
    }

    @Test
    fun undoRemovesTheLastStrokeAndRedoBringsItBack() {
        val activity = start(seed(318))
        val canvas = activity.findViewById<TrainAiCanvas>(R.id.canvas)
        colourIn(activity, 0.3f, 0.7f)
        // Samples the centre column at the given fraction of the bitmap height.
        fun redAt(y: Float) = canvas.getCanvasBitmap().let { it.getPixel(it.width / 2, (it.height * y).toInt()) } == Color.RED
        // Undo removes the last stroke, the one at 0.7, and leaves the one at 0.3.
        activity.findViewById<View>(R.id.undo).performClick()
        assertTrue(redAt(0.3f) && !redAt(0.7f))
        activity.findViewById<View>(R.id.redo).performClick()
        assertTrue(redAt(0.7f))
    }

    /** With nothing left to copy, the all-done dialog comes, and closing it leaves the screen. */
    @Test
    fun lastCopyShowsAllDoneThenLeaves() {
        val id = seed(318)
        val activity = start(id)
        // A single stroke suffices here; only finishing the only row matters, not the score.
        colourIn(activity, 0.04f)
        done(activity, id)
        // Four seconds of looper time lets the all-done dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun draw(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val w = view.width.toFloat()
        val h = view.height.toFloat()
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0))
        for (i in 1..10) {
            val f = i / 10f
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * f) * w, (y0 + (y1 - y0) * f) * h, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0))
    }
}

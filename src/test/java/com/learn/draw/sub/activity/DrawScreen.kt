package com.learn.draw.sub.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.App
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.painting.PaintingView
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.widget.PenView
import com.my.fast.scan.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Drives the drawing screen as a user does: opened with the extras the home screen sends, touched
 * through the window at on-screen points given as fractions of the canvas frame.
 */
internal class DrawScreen private constructor(val activity: DrawActivity) {
    val canvasView: PaintingView = activity.findViewById(R.id.painting_view)
    val frame = canvasView.parent as View
    val pens: List<PenView>
        get() = activity.findViewById<LinearLayout>(R.id.pen_linear).let { row -> (0 until row.childCount).map { row.getChildAt(it) as PenView } }

    fun view(id: Int): View = activity.findViewById(id)

    private val waiting = PaintingView::class.java.getDeclaredField("waiting").apply { isAccessible = true }

    /** The guide's first step starts 1.5 s after opening (or after an interstitial): skip it, until the canvas takes touches. */
    fun skipFirstStep(): Boolean {
        val skip = view(R.id.skip)
        until(10000) { skip.visibility != View.GONE }
        if (skip.visibility == View.VISIBLE) skip.performClick()
        return until(3000) { !canvasView.closeTouch }
    }

    /** Window point of a fraction of the frame. */
    fun at(fx: Float, fy: Float): FloatArray {
        val loc = IntArray(2).also { frame.getLocationInWindow(it) }
        return floatArrayOf(loc[0] + frame.width * fx, loc[1] + frame.height * fy)
    }

    /** Canvas (layer) point under a window point: the inverse of the canvas's scale and translation. */
    fun toCanvas(p: FloatArray): FloatArray {
        val loc = IntArray(2).also { canvasView.getLocationInWindow(it) }
        return floatArrayOf((p[0] - loc[0]) / canvasView.scaleX, (p[1] - loc[1]) / canvasView.scaleY)
    }

    private fun send(down: Long, action: Int, p: FloatArray) {
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0)
        activity.window.decorView.dispatchTouchEvent(e)
        e.recycle()
    }

    /** A one-finger stroke from a to b in 20 moves; returns once the canvas has taken it (or after 3 s). */
    fun stroke(a: FloatArray, b: FloatArray) {
        val steps = canvasView.mData?.size
        val down = SystemClock.uptimeMillis()
        send(down, MotionEvent.ACTION_DOWN, a)
        for (k in 1..20) {
            idle(20)
            send(down, MotionEvent.ACTION_MOVE, floatArrayOf(a[0] + (b[0] - a[0]) * k / 20, a[1] + (b[1] - a[1]) * k / 20))
        }
        send(down, MotionEvent.ACTION_UP, b)
        until(3000) { canvasView.mData?.size != steps && !waiting.getBoolean(canvasView) }
        idle(300)
    }

    fun tap(p: FloatArray, hold: Long = 60) {
        val down = SystemClock.uptimeMillis()
        send(down, MotionEvent.ACTION_DOWN, p)
        idle(hold)
        send(down, MotionEvent.ACTION_UP, p)
        idle(1500)
    }

    /** Two fingers around the frame centre, spreading from `from` to `to` px apart while their middle moves right by `shift`. */
    fun pinch(from: Float, to: Float, shift: Float = 0f) {
        val c = at(0.5f, 0.5f)
        val down = SystemClock.uptimeMillis()
        var dx = 0f
        fun ev(action: Int, d: Float, n: Int): MotionEvent {
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { MotionEvent.PointerCoords().apply { x = c[0] + dx + (if (it == 0) -d else d) / 2; y = c[1]; pressure = 1f; size = 1f } }
            return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        val root = activity.window.decorView
        root.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, from, 1)); idle(20)
        root.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, 2)); idle(20)
        for (k in 0..10) { dx = shift * k / 10; root.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, from + (to - from) * k / 10, 2)); idle(20) }
        root.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to, 2)); idle(20)
        root.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, to, 1)); idle(300)
    }

    /** Taps the pen and closes a one-time tutorial it may open. */
    fun choose(pen: PenView) {
        pen.performClick()
        idle(500)
        closeDialogs()
    }

    companion object {
        /** Lets the looper and the app's worker threads run until cond holds or about limitMs of real time passed. */
        fun until(limitMs: Long, cond: () -> Boolean): Boolean {
            var n = limitMs / 25
            while (!cond() && n-- > 0) {
                idle(50)
                Thread.sleep(20)
            }
            return cond()
        }

        fun idle(ms: Long) {
            var t = 0L
            while (t < ms) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(5)
                t += 50
            }
        }

        /** The first picture of the data the splash screen copies in on a first start. */
        fun seed(): Picture {
            val db = App.instance.daoSession!!.database
            if (PictureRepository().load(1L) == null) {
                db.beginTransaction()
                BitmapSaver.copyDatabase(App.instance, "draw.ai", db)
                db.setTransactionSuccessful()
                db.endTransaction()
            }
            return PictureRepository().load(1L)!!
        }

        /** Launched as HomeFragment.onDialogAction launches it: extras on a TransmitActivity. */
        fun open(extras: TransmitActivity.() -> Unit): DrawScreen {
            val host = Robolectric.buildActivity(TransmitActivity::class.java).setup().get()
            host.extras()
            host.launchActivity(DrawActivity::class.java)
            return start(shadowOf(host).nextStartedActivityForResult.intent)
        }

        /** Opens the drawing screen with the intent a screen of the app started it with. */
        fun start(intent: Intent): DrawScreen {
            val controller = Robolectric.buildActivity(DrawActivity::class.java, intent).setup()
            opened.add(controller)
            val screen = DrawScreen(controller.get())
            idle(300)
            return screen
        }

        private val opened = ArrayList<org.robolectric.android.controller.ActivityController<DrawActivity>>()

        /** Destroys the screens a test opened, which stops their painting threads. */
        fun closeAll() {
            for (c in opened) c.pause().stop().destroy()
            opened.clear()
        }

        fun openPicture(mode: Int) = open { addSendLongExtra("pid", seed().id); addSendIntExtra("mode", mode) }

        fun closeDialogs() {
            for (d in ShadowDialog.getShownDialogs()) if (d.isShowing) d.dismiss()
            idle(200)
        }

        fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

        fun copy(b: Bitmap): Bitmap = b.copy(Bitmap.Config.ARGB_8888, false)

        /** Bounds of the pixels that differ between two bitmaps of one size, or null. */
        fun changed(before: Bitmap, after: Bitmap): Rect? {
            val w = before.width
            val h = before.height
            val a = IntArray(w * h).also { before.getPixels(it, 0, w, 0, 0, w, h) }
            val b = IntArray(w * h).also { after.getPixels(it, 0, w, 0, 0, w, h) }
            var r: Rect? = null
            for (i in a.indices) if (a[i] != b[i]) {
                val x = i % w
                val y = i / w
                if (r == null) r = Rect(x, y, x + 1, y + 1) else r.union(x, y)
            }
            return r
        }
    }
}

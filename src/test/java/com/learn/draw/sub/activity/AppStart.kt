package com.learn.draw.sub.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.policy.dialog.PolicyDialog
import com.learn.draw.sub.widget.FragmentTabHost
import com.my.fast.scan.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Starts the app as the launcher does: SplashActivity from the launcher intent, then what it opens. */
object AppStart {
    val app get() = RuntimeEnvironment.getApplication()

    /** Lets the main looper (and the clock) run [millis], drawing the screen so animations step. */
    fun idle(millis: Long = 300) {
        repeat((millis / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ShadowDialog.getShownDialogs().lastOrNull()?.window?.decorView?.let { draw(it) }
        }
    }

    /** Draws [view] once off-screen, which steps its scroll animations (the drawer slide). */
    fun draw(view: View) {
        if (view.width > 0 && view.height > 0) view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
    }

    /** Runs Splash until it starts the next activity (the seeding runs on a pool thread meanwhile). */
    fun splash(): Intent {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Splash opened nothing")
    }

    /** The controller of the MainActivity that [main] started. */
    lateinit var mainController: ActivityController<MainActivity>

    /** Splash, then the screen it opens, shown; the first-run policy dialog agreed to unless [agree] is false. */
    fun main(agree: Boolean = true): MainActivity {
        val intent = splash()
        mainController = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val main = mainController.get()
        idle()
        if (agree) ShadowDialog.getShownDialogs().filterIsInstance<PolicyDialog>().forEach { it.findViewById<View>(R.id.ew_policy_agree).performClick() }
        shadowOf(app).clearNextStartedActivities()
        return main
    }

    /** Selects a bottom tab (Robolectric's TabHost keeps the indicators out of the TabWidget, so no click). */
    fun tab(main: MainActivity, index: Int) {
        main.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = index
        idle()
    }

    /** The views [id] of the cells of [list] from [position] on, in adapter order, after scrolling there. */
    fun cells(list: RecyclerView, id: Int = R.id.mask, position: Int = 0): List<View> {
        list.scrollToPosition(position)
        idle(100)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) >= position }
            .sortedBy { list.getChildAdapterPosition(it) }.mapNotNull { it.findViewById<View>(id) }
    }

    /**
     * The screen [main] opened (TransmitActivity opens them for a result), once the user is back from
     * it: the result lifts TransmitActivity's 1 s guard against double launches.
     */
    fun opened(main: MainActivity): Intent {
        val request = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)
        idle()
        return request
    }

    /** The last shown dialog of type [T]. */
    inline fun <reified T : Dialog> dialog(): T = ShadowDialog.getShownDialogs().filterIsInstance<T>().last()
}

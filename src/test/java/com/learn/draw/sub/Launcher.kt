package com.learn.draw.sub

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup
import java.io.File
import java.time.Duration

/**
 * The README's start command (`mvn test -Dtest=Launcher`): Android's part under Robolectric and no
 * more. Starts the manifest's launcher activity with the manifest's application, lets the app run
 * (the main looper idles while its background work ends), follows each activity the app itself
 * starts, and saves a PNG of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Launcher.RealTabHost::class, Launcher.RealTabSpec::class])
class Launcher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File("target/screens").apply { mkdirs() }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        while (intent != null && screen < MAX_SCREENS) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = runUntilNextActivity()
            screen++
            save(activity, File(dir, "$screen-${type.simpleName}.png"))
            println("Launcher: screen $screen is ${type.name}, next: ${intent?.component?.className}")
        }
    }

    /** Lets the app run for up to [RUN_MILLIS] until it starts another activity. */
    private fun runUntilNextActivity(): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val looper = shadowOf(Looper.getMainLooper())
        repeat((RUN_MILLIS / STEP_MILLIS).toInt()) {
            looper.idleFor(Duration.ofMillis(STEP_MILLIS))
            Thread.sleep(STEP_MILLIS / 5)
            app.nextStartedActivity?.let { return it }
        }
        return null
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Robolectric's own TabHost stand-in puts the tabs on the host, not its bar: Android's runs instead. */
    @Implements(android.widget.TabHost::class)
    class RealTabHost : ShadowViewGroup()

    @Implements(android.widget.TabHost.TabSpec::class)
    class RealTabSpec

    private companion object {
        const val MAX_SCREENS = 8
        const val RUN_MILLIS = 10_000L
        const val STEP_MILLIS = 100L
    }
}

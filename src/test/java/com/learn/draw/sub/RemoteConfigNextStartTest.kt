package com.learn.draw.sub

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixtafen.nativead.NativeAdWrapAdapter
import com.learn.draw.sub.activity.AppStart
import com.learn.draw.sub.activity.DrawScreen
import com.learn.draw.sub.ad.Interstitial
import com.learn.draw.sub.helper.entity.TrainAi
import com.learn.draw.sub.repository.TrainAiRepository
import com.learn.draw.sub.view.recycler.PicRecyclerView
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.nio.file.Files

/**
 * Remote config fetched on one start of the app is followed from the next start on. Each start runs
 * in a Robolectric sandbox of its own, as in a new process the app's classes start anew; the app's
 * data folder is carried from the first start to the next, as the device keeps it.
 */
class RemoteConfigNextStartTest {
    @Test
    fun valuesFetchedOnOneStartAreFollowedOnTheNext() {
        val device = Files.createTempDirectory("device").toFile()
        System.setProperty(DEVICE, device.path)
        val remote = File(device, "remote-config.json").apply { writeText("""{"adctrl":"1","upload_perfectdraw_data":"false"}""") }
        System.setProperty("firebase.remoteconfig.file", remote.path)
        for (start in listOf(FirstStart::class.java, NextStart::class.java)) {
            val result = JUnitCore().run(start)
            assertTrue(result.failures.joinToString { it.trace }, result.wasSuccessful() && result.runCount == 1)
        }
    }

    /** Starts the app, waits for the fetch to be active, leaves a qualified Perfect Draw draft and keeps the data folder. */
    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    class FirstStart {
        @Test
        fun start() {
            val main = AppStart.main()
            assertTrue(DrawScreen.until(5000) { FirebaseRemoteConfig.getInstance().getString("adctrl") == "1" })
            // This start read its settings before the fetch.
            assertFalse(AppSettings.adsEnabled)
            val image = File(System.getProperty(DEVICE), "draft.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            TrainAiRepository().saveTrainAi(TrainAi().apply { number = 300; state = 1; imagePath = image.path; imageBytes = byteArrayOf(0, 1) })
            File(main.applicationInfo.dataDir).copyRecursively(File(System.getProperty(DEVICE), "data"))
        }
    }

    /** The next start, on the data folder the first one left: ad-free, and the draft is not uploaded. */
    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    class NextStart {
        @Test
        fun start() {
            val data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.learn.draw.sub-dataDir").toFile()
            File(System.getProperty(DEVICE), "data").copyRecursively(data, overwrite = true)
            val main = AppStart.main()
            assertEquals(data, File(main.applicationInfo.dataDir))
            assertTrue(PremiumCheck())
            assertFalse(main.findViewById<PicRecyclerView>(R.id.recycler_library).adapter is NativeAdWrapAdapter<*>)
            assertFalse(Interstitial.PAGE_SWITCH.showAd(main, true))
            DrawScreen.until(1000) { false }
            // Still qualified: an upload would have marked it.
            assertEquals(1, TrainAiRepository().listQualifiedTrainAiIds().size)
        }
    }

    private companion object {
        const val DEVICE = "test.device.dir"
    }
}

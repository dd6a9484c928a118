package com.learn.draw.sub.activity

import com.ixtafen.pool.prefs.PrefsStore
import com.learn.draw.sub.App
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.SubjectRepository
import com.learn.draw.sub.repository.TrainAiRepository
import com.learn.draw.sub.repository.TrainingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The launcher screen: intro, first-run seeding on a pool thread, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun rows() = listOf(PictureRepository().findPics().size, SubjectRepository().findBannerSubjects().size,
        TrainAiRepository().listAllTrainAiNumbers().size, TrainingRepository().listPendingTrainingIds().size)

    /** (The app's singletons live for a JVM, so the launches of one process are one test.) */
    @Test
    fun firstLaunchSeedsThenOpensMainAndLaterLaunchesSkipTheSeeding() {
        val app = AppStart.app
        assertEquals(SplashActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        val main = AppStart.splash()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertNull(main.extras)
        // draw.ai and local.json pictures, 3 banner subjects (of 5), perfect_draw.json (5), trainingAi.json (6 less 1 removed)
        val seeded = rows()
        assertEquals(listOf(7, 3, 5, 5), seeded)
        assertEquals(3, File(app.filesDir, "banner_shader").list()!!.size)

        assertEquals(MainActivity::class.java.name, AppStart.splash().component!!.className)
        assertEquals(seeded, rows())

        // An upgrade from a version before 43 adds back only the perfect-draw rows that are missing.
        val repository = TrainAiRepository()
        val done = repository.listTrainAiAbove317().first { it.num == 318 }.also { it.state = 33; repository.updateTrainAi(it) }
        App.getInstance()!!.daoSession!!.database.execSQL("delete from t_train_ai where number=319")
        PrefsStore.putDefaultValue("saved_version_code", 42)
        AppStart.splash()
        assertEquals(listOf(1, 2, 3, 318, 319), repository.listAllTrainAiNumbers().sorted())
        assertEquals(33, repository.findTrainAiById(done.id)!!.state)
        assertEquals(seeded, rows())
    }
}

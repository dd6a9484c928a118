/*
 * Opens the training tab's dialogs on a plain Activity and checks closing and the codes they send.
 * The finished-word test loads config first so the title can be looked up in
 * AppSettings.stringMap. Then it runs each of two buttons on a fresh TrainingDialog and compares
 * the collected codes in order.
 */
package com.learn.draw.sub.dialog

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.App
import com.learn.draw.sub.config.ConfigLoader
import com.learn.draw.sub.helper.entity.Training
import com.learn.draw.sub.listener.DialogActionListener
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The training tab's dialogs: the description before, and the choices on a finished word. */
@RunWith(RobolectricTestRunner::class)
class TrainingDialogsTest {
    /**
     * Built per test instance.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun descriptionClosesOnItsButton() {
        val dialog = TrainingDescDialog2(activity).apply { show() }
        dialog.findViewById<View>(R.id.cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    /** A finished word shows its name; replay asks for it again (28), back for nothing (0). */
    @Test
    fun finishedWordOffersReplayAndBack() {
        // Fills AppSettings.stringMap; without it the !! below throws.
        ConfigLoader.loadConfig(App.instance)
        val training = Training().apply { name = "cat"; complete() }
        val codes = ArrayList<Int>()
        val actionListener = object : DialogActionListener {
            // Returns add's result, which is true for an ArrayList.
            override fun onDialogAction(action: Int): Boolean = codes.add(action)
        }
        for (button in listOf(R.id.replay, R.id.back)) {
            // A new dialog per button, since each click closes the one it is on.
            val dialog = TrainingDialog(activity).bindTrain(training)
            dialog.setListener(actionListener).show()
            assertEquals(AppSettings.stringMap!!["cat"], dialog.findViewById<TextView>(R.id.title).text.toString())
            dialog.findViewById<View>(button).performClick()
            // Checked without idling the looper, so the click must close the dialog at once.
            assertFalse(dialog.isShowing)
        }
        // Codes come in button order: replay, then back.
        assertEquals(listOf(28, 0), codes)
    }
}

/*
 * Shows each dialog on a TransmitActivity host, clicks a button, advances the main looper's clock,
 * then checks the codes the listener recorded and whether the dialog is still showing. The cases
 * table drives one loop over dialogs and buttons. A second test checks that resetting colours
 * restores both palettes from resource arrays. A third uses timed idling to check a dialog that
 * closes itself and a tutorial whose button waits for its animation.
 */
package com.learn.draw.sub.dialog

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.listener.DialogActionListener
import com.learn.draw.sub.repository.ColorRepository
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The dialogs around the drawing screen: each button sends its code to the listener and closes or stays. */
@RunWith(RobolectricTestRunner::class)
class DrawDialogsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own host activity and code list.
     */
    private val host = Robolectric.buildActivity(TransmitActivity::class.java).setup().get()
    private val codes = ArrayList<Int>()
    private val listener = object : DialogActionListener {
        // Records every code and always returns false.
        override fun onDialogAction(action: Int): Boolean = codes.add(action).let { false }
    }

    /**
     * idleFor moves the looper clock forward by ms and runs tasks due in that window, so delayed
     * dismissals and animations finish.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun eachButtonSendsItsCode() {
        // (dialog, button, code sent or null, dialog stays open)
        val cases = listOf<Triple<() -> Dialog, Int, Pair<Int?, Boolean>>>(
            Triple({ NewPicDialog(host).setListener(listener) }, R.id.collect, 1 to true),
            Triple({ NewPicDialog(host).setListener(listener) }, R.id.coloring, 2 to false),
            Triple({ NewPicDialog(host).setListener(listener) }, R.id.normal_paint_btn, 3 to false),
            Triple({ NewPicDialog(host).setListener(listener) }, R.id.glow_paint_btn, 4 to false),
            Triple({ AdUnlockDialog(host).setListener(listener) }, R.id.ad_unlock_btn, 5 to false),
            Triple({ AdUnlockDialog(host).setListener(listener) }, R.id.sub_unlock_btn, 6 to false),
            Triple({ AdUnlockDialog(host).setListener(listener) }, R.id.collect, 7 to true),
            Triple({ ContinuePicDialog(host).setListener(listener) }, R.id.delete, 8 to false),
            Triple({ ContinuePicDialog(host).setListener(listener) }, R.id.share, 9 to false),
            Triple({ ContinuePicDialog(host).setListener(listener) }, R.id.new_add, 10 to false),
            Triple({ ContinuePicDialog(host).setListener(listener) }, R.id.collect, 11 to true),
            Triple({ ContinuePicDialog(host).setListener(listener) }, R.id.continue_, 12 to false),
            Triple({ DeleteConfirmDialog(host).setListener(listener) }, R.id.delete, 13 to false),
            Triple({ DeleteConfirmDialog(host).setListener(listener) }, R.id.keep, null to false),
            Triple({ ResetColorDialog(host).setListener(listener) }, R.id.cancel, null to false),
            Triple({ StickerAdUnlockDialog(host).setListener(listener) }, R.id.ad_unlock_btn, 24 to false),
            Triple({ StickerAdUnlockDialog(host).setListener(listener) }, R.id.sub_unlock_btn, 25 to false),
        )
        for ((make, button, expected) in cases) {
            // A fresh dialog per case, so one case's click does not affect the next.
            val dialog = make()
            dialog.show()
            idle(100)
            // Codes sent while showing are dropped, so only the click's codes are compared.
            codes.clear()
            dialog.findViewById<android.view.View>(button).performClick()
            idle(300)
            // The failure message names dialog and button, for example "NewPicDialog/collect".
            val name = "${dialog.javaClass.simpleName}/${host.resources.getResourceEntryName(button)}"
            // listOfNotNull turns a null expected code into an empty list, meaning the button must
            // send nothing.
            assertEquals(name, listOfNotNull(expected.first), codes)
            assertEquals(name, expected.second, dialog.isShowing)
            dialog.dismiss()
        }
    }

    @Test
    fun resetColoursRewritesBothPalettesFromTheDefaults() {
        val repository = ColorRepository()
        // Both palettes are first overwritten with values unlike the defaults, so the reset must
        // visibly restore them.
        repository.replaceColors(intArrayOf(1, 2), ColorRepository.lineColorsKey())
        repository.replaceColors(intArrayOf(3), ColorRepository.coloringColorsKey())
        val dialog = ResetColorDialog(host).setListener(listener)
        dialog.show()
        dialog.findViewById<android.view.View>(R.id.reset_confirm).performClick()
        idle(300)
        // Reads each colour from the typed array, falling back to 0.
        fun defaults(id: Int) = host.resources.obtainTypedArray(id).let { a -> IntArray(a.length()) { a.getColor(it, 0) } }
        assertEquals(defaults(R.array.lightLineColors).toList(), repository.getColorsByType(ColorRepository.lineColorsKey()).toList())
        assertEquals(defaults(R.array.lightColoringColors).toList(), repository.getColorsByType(ColorRepository.coloringColorsKey()).toList())
        // The confirm button sends code 23 and nothing else.
        assertEquals(listOf(23), codes)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun timedDialogsCloseOrUnlockOnTime() {
        val clear = ClearStickerDialog(host)
        clear.show()
        // Still open at 1500 ms but closed by 2200 ms, so it closes itself between those times.
        idle(1500)
        assertTrue(clear.isShowing)
        idle(700)
        assertFalse(clear.isShowing)

        // The first tutorial has two pages in one dialog; its button waits for the animation.
        val tutorial = TutorialDialog(host).showStep(1)
        tutorial.show()
        val button = tutorial.findViewById<TextView>(R.id.cancel)
        val title = tutorial.findViewById<TextView>(R.id.item_title)
        assertFalse(button.isEnabled)
        // The button turns on only after the first page's animation; 4500 ms lets it finish.
        idle(4500)
        assertTrue(button.isEnabled)
        assertEquals(host.getString(R.string.tutorial_adjust_canvas), title.text.toString())
        button.performClick()
        idle(100)
        assertTrue(tutorial.isShowing)
        assertEquals(host.getString(R.string.tutorial_area_ctrl), title.text.toString())
        // The second page animates too, so the click that closes the dialog waits another 3500 ms.
        idle(3500)
        button.performClick()
        idle(100)
        assertFalse(tutorial.isShowing)
    }
}

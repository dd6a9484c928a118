/*
 * Checks that DialogSource.create puts a plain Dialog in a fragment and shows it, and that
 * dismissSafely removes that fragment, both in a resumed activity and after its state has been
 * saved. The main looper is idled after each step so pending fragment transactions run before the
 * asserts.
 */
package ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plain dialogs hosted in ManagedDialogFragment through DialogSource, as the ad controllers show them. */
@RunWith(RobolectricTestRunner::class)
class DialogSourceTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun createShowsAndDismissSafelyCloses() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = Dialog(activity)
        val fragment = DialogSource.create(dialog, activity.supportFragmentManager)
        idle()
        assertTrue(dialog.isShowing)
        assertTrue(fragment.isShowingSafe())
        fragment.dismissSafely()
        idle()
        assertFalse(dialog.isShowing)
        assertFalse(fragment.isAdded)
    }

    @Test
    fun showAndDismissAfterStateIsSaved() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // After onSaveInstanceState a plain fragment commit throws IllegalStateException, so
        // create must still add the fragment here.
        controller.pause().saveInstanceState(Bundle()).stop()
        // shown while in the background: added allowing state loss, on screen once back
        val dialog = Dialog(controller.get())
        val fragment = DialogSource.create(dialog, controller.get().supportFragmentManager)
        // Resuming lets the pending add go through and show the dialog.
        controller.start().resume()
        idle()
        assertTrue(dialog.isShowing)
        controller.pause().saveInstanceState(Bundle()).stop()
        // Dismissing after state is saved again must still remove the fragment.
        fragment.dismissSafely()
        idle()
        assertFalse(fragment.isAdded)
    }
}

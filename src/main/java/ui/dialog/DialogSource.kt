/*
 * Base delegate that saves no state and refuses restoration. DialogWrapper hands back a dialog
 * built elsewhere, and create shows one through a new ManagedDialogFragment.
 */
package ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.FragmentManager

abstract class DialogSource : DialogDelegate {
    companion object {
        /**
         * When a fragment with this tag is recreated while the tag is registered, its delegate
         * wraps a blank Dialog. Because onRestore returns false, the fragment dismisses itself.
         */
        val simpleTag = ManagedDialogFragment.Tag("SimpleTag", 0) { DialogWrapper(Dialog(it)) }

        fun create(dialog: Dialog, manager: FragmentManager): ManagedDialogFragment {
            val fragment = ManagedDialogFragment(DialogWrapper(dialog), simpleTag)
            // showSafely returns without showing if the manager is destroyed, so the returned
            // fragment may never appear.
            fragment.showSafely(manager)
            return fragment
        }
    }

    override val savedState: Bundle?
        get() = null

    override fun onRestore(savedState: Bundle?): Boolean = false

    class DialogWrapper(private val dialog: Dialog): DialogSource() {
        override fun getDialog(): Dialog {
            return dialog
        }
    }
}

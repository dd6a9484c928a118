/*
 * Supplies the dialog a ManagedDialogFragment shows and the state saved and restored with it. The
 * dismiss and start hooks default to doing nothing.
 */
package ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

interface DialogDelegate {
    fun getDialog(): Dialog?
    val savedState: Bundle?
    /**
     * 若返回false将被关闭
     */
    fun onRestore(savedState: Bundle?): Boolean

    fun onDismiss(isStateSaved: Boolean, dialog: DialogInterface) = Unit

    fun onStart(isRestored: Boolean, dialog: Dialog) = Unit
}

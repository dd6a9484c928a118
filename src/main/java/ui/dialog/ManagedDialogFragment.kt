/*
 * Hosts a dialog supplied by a DialogDelegate and keeps it working across state saves and
 * recreation. The two-argument constructor serves new dialogs and registers their Tag in a
 * process-wide map keyed by its string. The no-argument constructor is what fragment recreation
 * uses, and onCreate then looks up the fragment tag in that map to rebuild the delegate. A Tag
 * records the fragment showing its dialog and clears it, with its slots, on a dismiss that happens
 * outside a state save.
 */
package ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.HashMap

class ManagedDialogFragment : DialogFragment {
    /**
     * Marks the instance as recreated; onStart passes this flag to the delegate.
     */
    constructor() {
        isRestored = true
    }

    constructor(delegate: DialogDelegate, tag: Tag) {
        dialogDelegate = delegate
        this.tag = tag
        isRestored = false
        TagRegistry.register(tag)
    }

    private var dialogDelegate: DialogDelegate? = null
    private var tag: Tag? = null
    private val isRestored: Boolean

    fun dismissSafely() {
        // There is nothing to dismiss when detached or before a dialog exists. After state is
        // saved, dismiss would throw, so state loss is allowed instead.
        if (isDetached || dialog == null) {
            return
        }
        if (isStateSaved){
            dismissAllowingStateLoss()
            return
        }
        dismiss()
    }

    fun isShowingSafe(): Boolean {
        if (isDetached) {
            return false
        }
        val d = dialog ?: return false
        // While state is saved, the dialog counts as showing even if its window isn't.
        return isStateSaved || d.isShowing
    }

    fun showSafely(manager: FragmentManager) {
        if (manager.isDestroyed) {
            return
        }
        // After state is saved, show would throw, so the fragment is added with a commit that
        // allows state loss.
        if (manager.isStateSaved) {
            manager.beginTransaction().run {
                add(this@ManagedDialogFragment, tag?.tag)
                commitAllowingStateLoss()
            }
            return
        }
        show(manager, tag?.tag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A delegate present here means the instance came from the two-argument constructor, so
        // there is nothing to restore.
        if (dialogDelegate != null) {
            return
        }
        //恢复DialogFragment
        val tag = getTag()?.let { TagRegistry.tags[it] }
        // Without a matching registered tag, the fragment is kept but showsDialog is turned off,
        // so no dialog window is created.
        if (tag != null) {
            val delegate = tag.createBuilder(activity ?: requireContext())
            // A delegate that declines restoration leaves the fragment without a dialog and
            // dismisses it.
            if (delegate.onRestore(savedInstanceState)) {
                dialogDelegate = delegate
                this.tag = tag
                return
            }
            showsDialog = false
            dismiss()
            return
        }

        //简易恢复模式
        showsDialog = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        tag?.attach(this)
        // With no delegate, this falls back to DialogFragment's default dialog.
        return dialogDelegate?.getDialog() ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        dialogDelegate?.onDismiss(isStateSaved, dialog)
        // A dismiss while state is saved keeps the tag attached. Otherwise the detached tag is
        // this instance's own, or the registry entry for the fragment tag.
        if (!isStateSaved) {
            (tag ?: TagRegistry.tags[getTag()])?.detach()
        }
        super.onDismiss(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Delegate state is merged into the bundle that onRestore later receives as
        // savedInstanceState.
        dialogDelegate?.savedState?.let(outState::putAll)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            dialogDelegate?.onStart(isRestored, it)
        }
    }

    class Tag(val tag: String, slotCount: Int, val createBuilder: (context: Context) -> DialogDelegate) {
        /**
         * slotCount fixes the array length, and detach resets every slot to null.
         */
        private var slots: Array<Any?> = arrayOfNulls(slotCount)
        private var showingFragment: ManagedDialogFragment? = null

        internal fun attach(showingFragment: ManagedDialogFragment) {
            this.showingFragment = showingFragment
        }

        internal fun detach() {
            showingFragment = null
            slots.fill(null)
        }
    }

    companion object TagRegistry {
        internal val tags: HashMap<String?, Tag> = HashMap()

        internal fun register(instance: Tag) {
            // The first Tag registered for a string wins, so recreation always uses that first
            // Tag's createBuilder.
            if (tags.containsKey(instance.tag)) {
                return
            }
            tags[instance.tag] = instance
        }
    }
}

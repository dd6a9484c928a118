package com.ixtafen.policy.dialog.base

/** Closes a dialog that was shown through its builder. */
fun interface DialogDismissListener {
    fun onDismiss()
}

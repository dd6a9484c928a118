/*
 * Shows a long Material snackbar for a string resource id. Its action is labelled by
 * R.string.permission_setting and calls PermissionsUtil.openPermissionSettings(context).
 */
package com.ixtafen.util

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ixtafen.glibrary.common.R
import com.google.android.material.snackbar.Snackbar

object SnackbarUtil {

    @JvmStatic
    fun showSnackbar(
        context: Context,
        view: View,
        msg: Int,
        actionColor: Int = -0xce6f01,
        bgColor: Int = -0xf0f10,
        textColor: Int = -0xdddde
    ) {
        val snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
        snackbar.setAction(R.string.permission_setting) { PermissionsUtil.openPermissionSettings(context) }
        snackbar.setActionTextColor(actionColor)
        snackbar.view.setBackgroundColor(bgColor)
        // The message TextView is found by R.id.snackbar_text so that the three-line cap and the
        // text colour can be applied before show.
        val snackbarTextView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        snackbarTextView.maxLines = 3
        snackbarTextView.setTextColor(textColor)
        snackbar.show()
    }
}

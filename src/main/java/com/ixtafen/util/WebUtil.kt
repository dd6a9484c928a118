package com.ixtafen.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

object WebUtil {
    /**
     * Opens the url in the browser; returns false when no app can show it.
     */
    @JvmStatic
    fun open(context: Context, url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}

package com.ixtafen.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object MarketUtil {
    /**
     * Opens the store page of the package target in the market app, else in the browser.
     */
    @JvmStatic
    fun openMarket(context: Context, target: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$target"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            WebUtil.open(context, "https://play.google.com/store/apps/details?id=$target")
        }
    }
}

package com.ixtafen.policy.util

import android.content.Context
import android.content.pm.PackageManager

/** Reads the policy app key from the application's meta-data ("ew_policy_app_key"). */
object AppKeys {
    fun getAppKey(context: Context): String? = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("ew_policy_app_key")
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}

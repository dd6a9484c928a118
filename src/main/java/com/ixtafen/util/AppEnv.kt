package com.ixtafen.util

import android.app.Application
import android.content.pm.ApplicationInfo
import com.ixtafen.glibrary.common.R
import com.ixtafen.pool.AppPool

object AppEnv {
    private var application: Application? = null

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    private fun app(): Application? = application ?: AppPool.getApplication()

    /**
     * True for a debuggable build.
     */
    @JvmStatic
    fun isDebug(): Boolean = app()?.let { it.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 } ?: false

    /**
     * The privacy policy page, set by the string resource policy_url.
     */
    @JvmStatic
    fun getPolicyUrl(): String = app()?.getString(R.string.policy_url) ?: ""
}

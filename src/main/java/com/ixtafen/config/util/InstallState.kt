package com.ixtafen.config.util

import com.ixtafen.pool.AppPool

internal object InstallState {

    /**
     * True when the app was installed before this run's install, i.e. it has been updated since
     * its first install (first install time differs from last update time).
     */
    fun isExistingUser(): Boolean {
        val app = AppPool.getApplication() ?: return false
        return try {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            info.firstInstallTime != info.lastUpdateTime
        } catch (e: Exception) {
            false
        }
    }
}

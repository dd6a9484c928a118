package com.ixtafen.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixtafen.pool.prefs.PrefsStore

object PermissionsUtil {
    const val REQUEST_WRITE = 0x5701
    private const val KEY_ASKED = "write_permission_asked"

    /**
     * 0 when saving to the gallery is allowed (always from Android 10, which needs no permission),
     * 1 when the permission was just asked for (the answer comes to onRequestPermissionsResult),
     * 2 when it was refused for good and only the settings page can grant it.
     */
    @JvmStatic
    fun checkWritePermission(activity: Activity): Int {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return 0
        }
        if (PrefsStore.getBoolean(KEY_ASKED, false) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return 2
        }
        PrefsStore.putDefaultValue(KEY_ASKED, true)
        ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_WRITE)
        return 1
    }

    /**
     * 1 granted, 2 denied, 0 when the result is not for checkWritePermission's request.
     */
    @JvmStatic
    fun onRequestResult(requestCode: Int, grantResults: IntArray): Int {
        if (requestCode != REQUEST_WRITE) return 0
        return if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) 1 else 2
    }

    @JvmStatic
    fun openPermissionSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

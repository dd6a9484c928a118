/*
 * Builds and launches Android send intents for a picture, a video and text. shareWithCheck maps a
 * type code to a target, sending code 2 to one app package without text and code 3 to the system
 * chooser with text, and returns false for any other code. shareIntent picks the MIME type,
 * attaches the file through a FileProvider using the app's authority string, and, when a package
 * is named, pins the intent to the first matching activity or shows a toast. Launching goes
 * through a wrapper that logs and then calls startActivity.
 */
package com.learn.draw.sub.config

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.core.content.FileProvider

import com.my.fast.scan.R
import com.safedk.android.utils.Logger

import java.io.File
import java.util.Locale

object ShareHelper {

    /**
     * 进行分享
     *
     * @param type   要分享到的类型
     * @param _path  图片路径
     * @param _video 视频路径
     * @param text   文本内容
     * @return 是否支持该分享类型
     */
    fun shareWithCheck(
        type: Int,
        context: Context,
        _path: String?,
        _video: String?,
        text: String?
    ): Boolean {

        // 2: Instagram, 3: 系统分享
        when (type) {
            2 -> {
                val ins = "com.instagram.android"
                // Text is passed as null here, so this target never gets the caption.
                return shareIntent(ins, R.string.ins_not_install, context, _path, _video, null)

            }

            3 -> {
                return shareIntent(null, 0, context, _path, _video, text)
            }
        }
        return false
    }

    fun shareToDefault(type: Int, context: Context, _path: String?, text: String?): Boolean {
        // Shares without a video, so the picture path decides the stream.
        return shareWithCheck(type, context, _path, null, text)
    }

    fun shareIntent(
        pkg: String?,
        errRes: Int,
        context: Context,
        _path: String?,
        _video: String?,
        text: String?
    ): Boolean {
        val share = Intent("android.intent.action.SEND")
        val name: String
        // No file gives text/plain; a video wins over a picture; with text the type becomes a
        // combined string such as "image/png;text/plain".
        if (_path == null && _video == null) {
            share.type = "text/plain"

        } else if (text == null) {
            if (_video != null) {
                share.type = "video/mp4"
            } else {
                share.type = "image/png"
            }
        } else {
            if (_video != null) {
                share.type = "video/mp4;text/plain"
            } else {
                share.type = "image/png;text/plain"
            }
        }

        if (_path != null || _video != null) {
            name = context.resources.getString(
                R.string.authorities
            )
            // Only one stream is attached, and the video takes precedence over the picture.
            val path = _video ?: _path
            share.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, name, File(path))
            )
        }

        if (text != null) {
            share.putExtra(Intent.EXTRA_TEXT, text)
        }

        var isCanShare = true
        if (pkg != null) {
            isCanShare = false
            val resInfos = context.packageManager.queryIntentActivities(share, 0)
            if (resInfos.isNotEmpty()) {
                for (resInfo in resInfos) {
                    // A substring test on the lowercased package or activity name, so a package
                    // that only contains pkg also matches.
                    if (resInfo.activityInfo.packageName.lowercase(Locale.getDefault()).contains(pkg)
                        || resInfo.activityInfo.name.lowercase(Locale.getDefault()).contains(pkg)
                    ) {
                        // The chooser is still shown, limited to that package.
                        share.setPackage(resInfo.activityInfo.packageName)
                        isCanShare = true
                        break
                    }
                }
            }
        }

        if (isCanShare) {
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(
                context,
                Intent.createChooser(
                    share,
                    context.getString(R.string.share_work)
                )
            )
            return true
        } else {
            // Only reached when pkg was set, so the 0 resource passed for code 3 is never shown.
            android.widget.Toast.makeText(context, errRes, android.widget.Toast.LENGTH_SHORT)
                .show()
            return false
        }
    }

    @JvmStatic
    fun safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context: Context, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")

        // A null intent is ignored.
        intent ?: return
        context.startActivity(intent)
    }
}

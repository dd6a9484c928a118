/*
 * Writes an image into the shared Pictures/<album> folder. saveBitmap and saveFile only supply the
 * bytes, and save picks the storage route by Android version, opens the stream and turns any
 * exception into false.
 */
package com.ixtafen.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Saves images into the shared gallery, in Pictures/<album>.
 */
object MediaStoreUtil {

    @JvmStatic
    fun saveBitmap(context: Context, bitmap: Bitmap, album: String, displayName: String, mime: String): Boolean =
        save(context, album, displayName, mime) { out ->
            val format = if (mime == "image/jpeg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
            // Only the exact mime image/jpeg gives JPEG, and any other value gives PNG; compress's
            // own result is returned.
            bitmap.compress(format, 100, out)
        }

    @JvmStatic
    fun saveFile(context: Context, path: String, album: String, displayName: String, mime: String): Boolean =
        save(context, album, displayName, mime) { out ->
            FileInputStream(path).use { it.copyTo(out) }
            // A failed read throws, which save turns into false, so reaching here means the copy
            // finished.
            true
        }

    private fun save(context: Context, album: String, displayName: String, mime: String, write: (OutputStream) -> Boolean): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + album)
                }
                val resolver = context.contentResolver
                // From Android 10 the row is inserted first and its uri opened; a null uri or a
                // null stream gives false.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
                resolver.openOutputStream(uri)?.use(write) ?: false
            } else {
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album)
                // Before Android 10 the file goes straight into the public Pictures folder,
                // replacing any file of the same name.
                if (!dir.exists()) dir.mkdirs()
                val file = File(dir, displayName)
                val written = FileOutputStream(file).use(write)
                // Lets the gallery index the new file; the result is still that of write.
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mime), null)
                written
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

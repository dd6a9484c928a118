package com.learn.draw.sub.config

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import org.greenrobot.greendao.database.Database
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Writes bitmaps and bundled assets to files, seeds the database from an asset, and copies a
 * finished file into the shared media collection.
 */
object BitmapSaver {

    /** Writes the bitmap as PNG, creating the folder; false when there is nothing to write or it fails. */
    fun saveBitmap(bitmap: Bitmap?, file: File): Boolean {
        if (bitmap == null) return false
        return try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun save(bitmap: Bitmap?, file: File): Boolean = saveBitmap(bitmap, file)

    /**
     * Copies an asset to dest: an absolute path is the target file itself, anything else is a
     * folder in filesDir that receives the asset under its own name.
     */
    fun copyAsset(context: Context, asset: String, dest: String): Boolean {
        val target = if (dest.startsWith(File.separator)) File(dest)
        else File(File(context.filesDir, dest), File(asset).name)
        return copyAssetFile(context, asset, target.absolutePath)
    }

    fun copyAssetFile(context: Context, asset: String, target: String): Boolean {
        return try {
            val file = File(target)
            file.parentFile?.mkdirs()
            context.assets.open(asset).use { input -> FileOutputStream(file).use { input.copyTo(it) } }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun copyCover(context: Context, asset: String, target: String): Boolean = copyAssetFile(context, asset, target)

    /**
     * Inserts the rows of a bundled database asset, a JSON object { "<table>": [ { "<column>": value } ] },
     * into db. It runs inside the caller's transaction.
     */
    fun copyDatabase(context: Context, asset: String, db: Database) {
        val json = JSONObject(context.assets.open(asset).bufferedReader().use { it.readText() })
        for (table in json.keys()) {
            val rows = json.getJSONArray(table)
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val columns = row.keys().asSequence().toList()
                val values = Array<Any?>(columns.size) { row.opt(columns[it]) }
                db.execSQL(
                    "INSERT INTO \"$table\" (${columns.joinToString(",") { "\"$it\"" }}) VALUES (${columns.joinToString(",") { "?" }})",
                    values
                )
            }
        }
    }

    /** Copies a file into the shared Movies (video) or Pictures collection. */
    fun saveToGallery(context: Context, path: String?, isVideo: Boolean, mime: String): Boolean {
        if (path == null || !File(path).exists()) return false
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, File(path).name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
            }
        }
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return try {
            val uri = context.contentResolver.insert(collection, values) ?: return false
            context.contentResolver.openOutputStream(uri)?.use { out -> FileInputStream(path).use { it.copyTo(out) } }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

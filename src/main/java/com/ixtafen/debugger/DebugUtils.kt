/*
 * Small Android helpers for the debugger: reading manifest meta-data and raw resources as text,
 * copying text to the clipboard, and building a one-line centred edit field. Each helper stands
 * alone and keeps no state.
 */
package com.ixtafen.debugger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

object DebugUtils {
  /**
   * Looks up the app's own package and returns null when it has no meta-data bundle or the key
   * holds no string.
   */
  fun getMetaData(context: Context, key: String): String? {
    val info = context.packageManager.getApplicationInfo(
      context.packageName,
      PackageManager.GET_META_DATA
    )
    return info.metaData?.getString(key)
  }

  /**
   * Reads the resource line by line as UTF-8 and appends a newline after each line, so any
   * non-empty result ends with one. Any exception is printed and yields null.
   */
  fun readRawResource(context: Context, id: Int): String? {
    var ins: InputStream? = null
    var streamReader: InputStreamReader? = null
    var reader: BufferedReader? = null
    try {
      ins = context.resources.openRawResource(id)
      streamReader = InputStreamReader(ins, "UTF-8")
      reader = BufferedReader(streamReader)
      val sb = StringBuilder()
      var line: String?
      while ((reader.readLine().also { line = it }) != null) {
        sb.append(line).append("\n")
      }
      return sb.toString()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      // Each close sits in its own try, so a failure closing one stream still lets the others
      // close.
      try {
        ins?.close()
      } catch (e: IOException) {
      }
      try {
        streamReader?.close()
      } catch (e: IOException) {
      }
      try {
        reader?.close()
      } catch (e: IOException) {
      }
    }
    return null
  }

  fun copyToClipboard(context: Context, text: String?) {
    // Null, empty or whitespace-only text leaves the clipboard unchanged.
    if (text.isNullOrBlank()) {
      return
    }
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
  }

  fun createEditText(context: Context): AppCompatEditText {
    val editText = AppCompatEditText(context)
    // Sizes scale from dp to pixels: at density 2.0 the field is 96 px high with 40 px side
    // margins.
    val density = context.resources.displayMetrics.density
    val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt())
    params.setMargins((20 * density).toInt(), 0, (20 * density).toInt(), 0)
    editText.gravity = Gravity.CENTER
    editText.imeOptions = EditorInfo.IME_ACTION_DONE
    editText.setLines(1)
    editText.maxLines = 1
    editText.setSingleLine()
    editText.setTextColor(Color.BLACK)
    editText.layoutParams = params
    return editText
  }
}

/*
 * Tracks which library version code is running and which one was stored before it, in the
 * "ew_analytics_config" preferences. init must run first: it sets the current code, reads the
 * stored code, and picks fresh install, upgrade or unchanged. It then marks the current code in a
 * bitset of seen versions and calls saveVersions, which writes only the fields that changed.
 */
package com.ixtafen.config.util

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.config.storage.PrefsStore

internal object LibVersionStore {
  lateinit var version: String
  private var currentVersion = 0
  var previousVersion = 0
    private set
  private var firstVersion = 0
  private var freshInstall = false
  private var versionBits = LongArray(1)
  private fun recordVersion(editor: SharedPreferences.Editor) {
    // Each 64-bit word holds 64 codes: code 61 gives word 0, bit 60. The size check skips the
    // write when the word index lies past the array that loadVersionBits built.
    val shiftIndex = currentVersion / 64
    // each version code sets one bit in its word, offset by one
    val bitIndex = currentVersion % 64 - 1
    if (shiftIndex < versionBits.size) {
      versionBits[shiftIndex] = versionBits[shiftIndex] or (1L shl bitIndex)
      editor.putLong("lib_version_codes$shiftIndex", versionBits[shiftIndex])
    }
    editor.apply()
  }

  private fun loadVersionBits(store: PrefsStore, editor: SharedPreferences.Editor) {
    // Rounds up, so code 61 needs one word. Words missing from storage are queued as zero in the
    // same editor, which recordVersion later applies.
    val shiftCount = (currentVersion + 63) / 64
    versionBits = LongArray(shiftCount)
    for (i in 0 until shiftCount) {
      if (store.contains("lib_version_codes$i")) {
        versionBits[i] = store.getLong("lib_version_codes$i", 0)
      } else {
        editor.putLong("lib_version_codes$i", 0)
      }
    }
  }

  fun saveVersions(context: Context) {
    val editor = context.getSharedPreferences("ew_analytics_config", Context.MODE_PRIVATE).edit()
    // A fresh install writes both the first and the current code, an upgrade rewrites only the
    // current one, and an unchanged version writes nothing.
    if (freshInstall) {
      editor.putInt("libFirstVersion", firstVersion)
      editor.putInt("libCurrentVersion", currentVersion)
    } else if ((currentVersion != previousVersion)) {
      editor.putInt("libCurrentVersion", currentVersion)
    } else {
      return
    }
    editor.apply()
  }

  fun init(context: Context) {
    currentVersion = 61
    version = "2.0.7"

    val prefsStore = PrefsStore(
      context.getSharedPreferences("ew_analytics_config", Context.MODE_PRIVATE)
    )
    var prevVersion = prefsStore.getInt("libCurrentVersion", -1)
    // A missing stored version counts as a fresh install, unless the app was already installed
    // before this library (isExistingUser()): that is treated as an upgrade from version 1.
    if (prevVersion == -1 && InstallState.isExistingUser()) {
      prevVersion = 1
    }
    val editor = prefsStore.edit()
    loadVersionBits(prefsStore, editor)
    if (prevVersion == -1) {
      freshInstall = true
      previousVersion = currentVersion
      firstVersion = previousVersion
      recordVersion(editor)
    } else if (prevVersion != currentVersion) {
      freshInstall = false
      previousVersion = prevVersion
      // On an upgrade from, say, 55, previousVersion becomes 55, and firstVersion falls back to 55
      // when no first version was ever stored.
      firstVersion = prefsStore.getInt("libFirstVersion", prevVersion)
      recordVersion(editor)
    } else {
      freshInstall = false
      previousVersion = currentVersion
      firstVersion = prefsStore.getInt("libFirstVersion", prevVersion)
    }
    saveVersions(context)
  }
}

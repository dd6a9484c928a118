/*
 * Wraps the app-private preferences file named below in a PrefsStore.
 */
package com.ixtafen.config.storage

import android.content.Context

object PrefsStoreFactory {

    fun createStore(context: Context): PrefsStore {
        return PrefsStore(context.getSharedPreferences("ew_analytics", Context.MODE_PRIVATE))
    }
}

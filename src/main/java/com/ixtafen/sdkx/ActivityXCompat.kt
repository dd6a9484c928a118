/*
 * An AppCompatActivity that returns a ResourcesX wrapping itself from getResources, creating it
 * lazily on first request.
 */
package com.ixtafen.sdkx

import android.content.res.Resources
import androidx.appcompat.app.AppCompatActivity

@OptIn(ExperimentalXhSdk::class)
@InternalApi
open class ActivityXCompat : AppCompatActivity() {

    private val resourcesX by lazy { ResourcesX(this) }

    override fun getResources(): Resources {
        return resourcesX
    }

}

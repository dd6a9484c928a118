/*
 * An Application whose getResources returns a lazily created ResourcesX wrapping the application.
 */
package com.ixtafen.sdkx

import android.app.Application
import android.content.res.Resources

@OptIn(ExperimentalXhSdk::class)
@InternalApi
open class AppX : Application() {

    private val resourcesX by lazy { ResourcesX(this) }

    override fun getResources(): Resources {
        return resourcesX
    }

}

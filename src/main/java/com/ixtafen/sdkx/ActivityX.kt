/*
 * An Activity that returns a ResourcesX wrapping itself from getResources, creating it lazily on
 * first request.
 */
package com.ixtafen.sdkx

import android.app.Activity
import android.content.res.Resources

/**
 * 使用懒加载的 [ResourcesX] 替换默认的 [resources]。
 * */
@OptIn(ExperimentalXhSdk::class)
@InternalApi
open class ActivityX : Activity() {

    private val resourcesX by lazy { ResourcesX(this) }

    override fun getResources(): Resources {
        return resourcesX
    }

}

package com.learn.draw.sub

/**
 * Facts about this app handed to outside pages.
 */
object AppConfig {
    /**
     * The store listing to open for rating: this app's own package.
     */
    @JvmStatic
    fun getMarketTarget(): String = App.getInstance()?.packageName ?: ""
}

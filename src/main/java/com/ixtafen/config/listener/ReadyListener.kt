/*
 * Callback a config source invokes when its parameters have loaded.
 */
package com.ixtafen.config.listener

interface ReadyListener {
    fun onReady()
}

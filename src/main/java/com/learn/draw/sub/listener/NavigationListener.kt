package com.learn.draw.sub.listener

/**
 * Forward and back callbacks with no arguments.
 */
interface NavigationListener {
    fun onNext()

    fun onPrevious()
}

package com.learn.draw.sub.listener

interface ColorSelectedListener {
    /**
     * Receives the color that was chosen.
     */
    fun onColorSelected(color: Int)
}

package com.learn.draw.sub.listener

/**
 * Palette callbacks: a palette slot to edit, the palette tip, the rainbow pen, and a chosen color.
 */
interface PaletteListener {
    fun onEditSlot(slot: Int)

    fun onShowPaletteTip()

    fun onRainbowSelected()

    fun onColorSelected(color: Int)
}

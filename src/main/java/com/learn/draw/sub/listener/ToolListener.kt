package com.learn.draw.sub.listener

/**
 * Callback contract for tool selection, undo and redo, and size changes.
 */
interface ToolListener {
    fun onToolSelected(toolId: Int)

    fun onUndo()

    fun onRedo()

    fun onSizeChanged(size: Int)
}

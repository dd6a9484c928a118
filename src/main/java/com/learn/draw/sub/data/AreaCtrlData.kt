/*
 * Serializable grid of short indices with its width and height, mapping indices to ArrayPos
 * entries.
 */
package com.learn.draw.sub.data

import java.io.Serializable

data class AreaCtrlData(
    var indexArray: Array<ShortArray>,
    var width: Int,
    var height: Int,
    var indexMap: Map<Short, ArrayPos>
) : Serializable {
    companion object {
        private const val serialVersionUID = 1417581798206357338L
    }
}

package com.learn.draw.sub.data

import kotlin.math.max
import kotlin.math.min

class PerfectDrawAction : ArrayList<Int> {
    var color: Int
    var lineWidth: Int

    constructor(color: Int, lineWidth: Int) : super() {
        this.color = color
        this.lineWidth = lineWidth
    }

    // Packs x (10 bits), y (10 bits) and time / 16 (upper bits) into one value
    fun add(x: Int, y: Int, time: Int) {
        // Coordinates clamp to 0..1000 and time to 0..60000 ms. For example, 60000 ms becomes 3750
        // in bits 20 and up, which sets the sign bit.
        add(
            max(0, min(x, 1000)) or
                    (max(0, min(y, 1000)) shl 10) or
                    ((max(0, min(time, 60 * 1000)) shr 4) shl 20)
        )
    }
}

/*
 * A list of stroke points with a color, a width and a state; the constants mark a normal stroke,
 * an undo or a redo.
 */
package com.learn.draw.sub.data

class TrainingAction : ArrayList<Point> {


    companion object {
        const val STATE_NORMAL = -1
        const val STATE_UNDO = -2
        const val STATE_REDO = -3
    }

    var color: Int
    var width: Int
    var state: Int

    /**
     * Entries built from a state alone get color and width 0.
     */
    constructor(state: Int) : this(0, 0, state)

    constructor(color: Int, width: Int) : this(color, width, STATE_NORMAL)



    constructor(color: Int, width: Int, state: Int) : super() {
        this.color = color
        this.width = width
        this.state = state
    }


}

/*
 * Holds one serializable drawing stroke: its touch points plus color, radius, brush name,
 * area-control flag, scale and line-brush flag.
 */
package com.learn.draw.sub.data

import java.io.Serializable
import java.util.ArrayList

data class Action(
    var points: ArrayList<Point>,
    var color: Int,
    var radius: Int,
    var brushName:String,
    var areaCtrl: Boolean,
    var scale: Float,
    var isLineBrush: Boolean
) : Serializable {
    constructor(color: Int, radius: Int) : this(ArrayList(), color, radius, "", false, 1.0f, true)
    /**
     * A stroke made from a brush name starts with color 0 and radius 3.
     */
    constructor(brushName: String) : this(ArrayList(),0,3, brushName, false, 1.0f, true)


    companion object {
        private const val serialVersionUID = 5990939387657237756L
    }
}

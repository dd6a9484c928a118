/*
 * Mutable, serializable touch sample holding x, y and a timestamp. add and scl change the point in
 * place and return it for chaining, while the copy overloads build new points. velocityFrom
 * compares this sample's position and time against an earlier one.
 */
package com.learn.draw.sub.data

import java.io.Serializable

data class Point(var x: Float = 0.0f, var y: Float = 0.0f, var time: Long = 0L) : Serializable {

    constructor(x: Float, y: Float) : this(x, y, 0)

    fun add(v: Point): Point {
        x += v.x
        y += v.y
        return this
    }

    /**
     * Euclidean distance; a null point counts as 0.
     */
    private fun distanceTo(point: Point?): Float {
        if (point == null) {
            return 0F
        }
        val x = point.x - x
        val y = point.y - y
        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }

    /**
     * Copies only x and y, so the new point's time is 0.
     */
    fun copy(): Point {
        return Point(x, y)
    }

    /**
     *  对手势点进行转换
     */
    fun copy(scale: Float): Point {
        // Scales the coordinates but keeps time, so velocityFrom still works on converted gesture
        // points.
        return Point(x * scale, y * scale, time)
    }


    fun scl(scalar: Float): Point {
        x *= scalar
        y *= scalar
        return this
    }


    /**
     * Distance over half the elapsed time: points 10 apart and 20 ms apart give 10 / (20 * 0.5) =
     * 1. A null start or equal times give 0 and avoid dividing by zero.
     */
    fun velocityFrom(start: Point?): Float {
        return if (start == null || time == start.time) 0f else {
            distanceTo(start) / ((time - start.time) * 0.5f)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Point) return false
        if (x != other.x) return false
        if (y != other.y) return false
        if (time != other.time) return false
        return true
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + time.hashCode()
        return result
    }

    override fun toString(): String {
        return "Point(x=$x, y=$y, time=$time)"
    }

    companion object {
        private const val serialVersionUID = -4007644216693312505L
    }
}

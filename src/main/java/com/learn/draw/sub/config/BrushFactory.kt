/*
 * Builds a brush by reflection from a fully qualified class name, calling its constructor that
 * takes one Context; any lookup, access or construction failure is printed and yields null.
 */
package com.learn.draw.sub.config

import android.content.Context

import com.learn.draw.sub.brush.BaseBrush
import com.learn.draw.sub.data.Action

object BrushFactory {

    fun createBrush(context: Context, brushName: String): BaseBrush<Action>? {
        return try {
            val clazz = Class.forName(brushName)
            val con = clazz.getDeclaredConstructor(Context::class.java)
            @Suppress("UNCHECKED_CAST")
            con.newInstance(context) as BaseBrush<Action>
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}

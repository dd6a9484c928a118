/*
 * Stores pen palettes as t_color rows grouped by a colour type and reads them back in ascending id
 * order.
 */
package com.learn.draw.sub.repository

import com.learn.draw.sub.App
import com.learn.draw.sub.helper.entity.Color2
import com.learn.draw.sub.database.dao.ColorDao

class ColorRepository : BaseRepository<Color2>() {
    override fun createDao(): ColorDao? {
        return App.instance?.daoSession?.colorDao
    }

    /**
     * Returns an empty array when the DAO is missing; otherwise the color value of each row, in id
     * order.
     */
    fun getColorsByType(colorType: Int): IntArray {
        val list = dao?.queryBuilder()
            ?.where(ColorDao.Properties.ColorType.eq(colorType))
            ?.orderAsc(ColorDao.Properties.Id)
            ?.list()
        return if (list == null) IntArray(0)
        else IntArray(list.size) { list[it].color }

    }

    /**
     * Unlike getColorsByType this throws when the DAO is null, because of the !!.
     */
    fun listByType(colorType: Int): MutableList<Color2> {
        return dao!!.queryBuilder()
            .where(ColorDao.Properties.ColorType.eq(colorType))
            .orderAsc(ColorDao.Properties.Id)
            .list()
    }

    /**
     * Replaces the whole palette of one type: deletes its rows, then inserts one row per entry in
     * array order; an empty array leaves the type with no rows.
     */
    fun replaceColors(colors: IntArray, colorType: Int) {

        dao?.database?.execSQL("delete from t_color where color_type=?", arrayOf(colorType))

        colors.forEach {
            dao?.insert(Color2().apply {
                color = it
                this.colorType = colorType
            })
        }
    }

    companion object {
        const val TYPE_LINE = 0
        const val TYPE_COLORING = 1

        /** The palette of the line pens. */
        fun lineColorsKey() = TYPE_LINE

        /** The palette of the colouring pens. */
        fun coloringColorsKey() = TYPE_COLORING
    }
}

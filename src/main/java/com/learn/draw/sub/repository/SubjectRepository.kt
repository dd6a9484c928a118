/*
 * Reads t_subject rows that are visible by today and have state bit 1 set, ordered by num
 * descending, and sets or clears that bit for a list of nums. Queries share querySubjects, which
 * maps cursor rows through the DAO's readEntity; it also counts a subject's pictures in t_picture.
 */
package com.learn.draw.sub.repository

import android.database.Cursor

import com.ixtafen.util.DateUtil
import com.learn.draw.sub.App
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.database.dao.SubjectDao

class SubjectRepository : BaseRepository<Subject>() {
    override fun createDao(): SubjectDao? {
        return App.instance.daoSession?.subjectDao
    }

    val visibleSubjects: ArrayList<Subject>
        get() = querySubjects(
            "select * from t_subject where visible_date<=? and state&1=1  order by num desc   ",
            arrayOf(DateUtil.toDay(System.currentTimeMillis()).toString())
        )

    /**
     * Skips the three rows findBannerSubjects returns under the same filter and order, then takes
     * up to eight, so the two lists do not overlap.
     */
    fun findSubjects(): ArrayList<Subject> {
        return querySubjects(
            "select * from t_subject where visible_date<=? and state&1=1  order by num desc limit 8 offset 3",
            arrayOf(DateUtil.toDay(System.currentTimeMillis()).toString())
        )
    }

    fun findBannerSubjects(): ArrayList<Subject> {
        return querySubjects(
            "select * from t_subject where visible_date<=? and state&1=1 order by num desc limit 3 ",
            arrayOf(DateUtil.toDay(System.currentTimeMillis()).toString())
        )
    }

    /**
     * Returns null when no subject has this num or the DAO is missing.
     */
    fun findIdByNum(num: Int): Long? {
        var id: Long? = null

        val cs = dao?.database?.rawQuery(
            "select _id from t_subject where num=? limit 1", arrayOf(
                "$num"
            )
        )
        if (null != cs && cs.moveToNext()) {
            id = cs.getLong(0)
        }
        cs?.close()

        return id
    }

    /**
     * Unlike queryPictures there is no catch, so a null from readSubject throws instead of
     * skipping the row.
     */
    private fun querySubjects(sql: String, args: Array<String>): ArrayList<Subject> {
        val cs = dao?.database?.rawQuery(
            sql,
            args
        )

        val sList = ArrayList<Subject>(cs?.count ?: 0)

        while (null != cs && cs.moveToNext()) {
            sList.add(readSubject(cs, 0)!!)
        }

        cs?.close()

        return sList
    }

    protected open fun readSubject(cursor: Cursor, offset: Int): Subject? {
        val dao = dao
        return (if (dao is SubjectDao) dao.readEntity(cursor, offset) else null)
    }

    /**
     * Counts t_picture rows with this sub_id; 0 when no row can be read.
     */
    fun countBySubId(subId: Long): Int {
        val c = dao?.database?.rawQuery(
            "select count(*) from t_picture where sub_id=?",
            arrayOf(subId.toString())
        )

        val count = if (null != c && c.moveToNext()) c.getInt(0) else 0

        c?.close()

        return count
    }

    /**
     * Clears bit 1 on the listed nums through bound parameters: one ? per entry, so [4,9] yields
     * num in (?,?) with args 4 and 9; rows already clear are skipped by the where clause, and an
     * empty list runs nothing.
     */
    fun clearActiveFlag(nums: ArrayList<Int>) {
        if (nums.size > 0) {
            val buffer = StringBuffer("?")
            val args = Array(nums.size) {
                nums[it]
            }
            for (i in 1 until nums.size) {
                buffer.append(",?")
            }

            val dao = this.dao
            val db = dao?.database
            val sql =
                "update t_subject set state=state&(~1) where state&1=1 and num in ($buffer)"

            db?.execSQL(sql, args)
        }
    }

    /**
     * Mirror of clearActiveFlag that sets bit 1.
     */
    fun setActiveFlag(nums: ArrayList<Int>) {
        if (nums.size > 0) {
            val buffer = StringBuffer("?")
            val args = Array(nums.size) {
                nums[it]
            }
            for (i in 1 until nums.size) {
                buffer.append(",?")
            }

            val dao = this.dao
            val db = dao?.database
            val sql =
                "update t_subject set state=state|1 where state&1=0 and num in ($buffer)"

            db?.execSQL(sql, args)
        }
    }
}

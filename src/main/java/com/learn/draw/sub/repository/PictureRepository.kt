/*
 * Reads and updates t_picture rows with raw SQL that tests bits of the state column and compares
 * visible_date with DateUtil.toDay. Every list query goes through queryPictures, which turns
 * cursor rows into Picture objects. findPics fills today's slots from today's rows first, then by
 * promoting older unshown rows, then by reusing ready rows already listed, saving each change with
 * update. The flag methods change single state bits in bulk for a list of nums.
 */
package com.learn.draw.sub.repository

import android.database.Cursor

import com.ixtafen.util.DateUtil
import com.learn.draw.sub.App
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.database.dao.PictureDao

class PictureRepository : BaseRepository<Picture>() {
    override fun createDao(): PictureDao? {
        return App.instance.daoSession?.pictureDao
    }

    fun getPicturesBySubId(subId: Long): ArrayList<Picture> {
        return queryPictures(
            "select * from t_picture where  sub_id=? order by num",
            arrayOf(subId.toString())
        )
    }

    fun findPics(): ArrayList<Picture> {
        val today = DateUtil.toDay(System.currentTimeMillis())
        // Base filter: 7200 is 4096+2048+1024+32, so state&7200=4128 needs bits 4096 and 32 set
        // and bits 2048 and 1024 clear; newest date first.
        var sql =
            "select * from t_picture where visible_date<=? and state&7200=4128"
        sql += " order by visible_date desc,num desc"
        val args = arrayOf(today.toString())
        val list = queryPictures(sql, args)
        // Fewer than four candidates are returned without balancing.
        if (list.size < 4) return list

        // Slots still to fill for today: one photo, one sticker, two others
        var countPhoto = 1
        var countSticker = 1
        var countColor = 2

        // Rows are sorted newest first, so a first row dated before today means no row of today
        // passed the base filter, and these rows from today cannot duplicate any listed.
        if (list[0].visibleDate != today) {
            val tpList = queryPictures(
                "select * from t_picture where visible_date=? and state&3104=32 order by num desc",
                args
            )
            if (tpList.isNotEmpty())
                list.addAll(0, tpList)
        }
        // Only the first four entries count; two photos of today there drive countPhoto to -1, so
        // none is promoted.
        for (i in 0 until 4) {
            val p = list[i]
            if (p.visibleDate == today) {
                when {
                    p.isStickerType() -> {
                        countSticker--
                    }
                    p.isPhotoType() -> {
                        countPhoto--
                    }
                    else -> {
                        countColor--
                    }
                }
                if (!p.isStamped()) {
                    p.reset()
                    update(p)
                }
            }
        }

        if (countPhoto > 0) {
            // Promotes the oldest earlier photos matching state&7201=33 (bits 32 and 1 set, 4096,
            // 2048 and 1024 clear), redating them to today and placing them first.
            val pList = queryPictures("select * from t_picture where visible_date<? and state&7201=33 order by visible_date,num limit $countPhoto",
                args
            )
            if (pList.isNotEmpty()) {
                countPhoto -= pList.size
                pList.forEach {
                    it.reset()

                    it.visibleDate = today
                    update(it)
                }
                list.addAll(0, pList)
            }

            // Not enough new ones: reuse ready pictures from the end of the list
            if (countPhoto > 0) {
                // Scanning from the end reuses entries nearest the end of the list first.
                for (i in list.size - 1 downTo 0) {
                    val p = list[i]
                    if (p.isReady() && p.isPhotoType()) {
                        p.reset()

                        p.visibleDate = today
                        update(p)
                        list.removeAt(i)
                        list.add(0, p)
                        countPhoto--
                        if (countPhoto == 0) break
                    }
                }
            }


        }

        // Same two-stage fill as photos; state&7202=34 requires bit 2 instead of bit 1.
        if (countSticker > 0) {
            val st =
                queryPictures("select * from t_picture where visible_date<? and state&7202=34 order by visible_date,num limit $countSticker",
                    args
                )
            if (st.isNotEmpty()) {
                countSticker -= st.size
                st.forEach {
                    it.reset()

                    it.visibleDate = today
                    update(it)
                }
                list.addAll(0, st)
            }

            if (countSticker > 0) {
                for (i in list.size - 1 downTo 0) {
                    val p = list[i]
                    if (p.isReady() && p.isStickerType()) {
                        p.reset()

                        p.visibleDate = today
                        update(p)
                        list.removeAt(i)
                        list.add(0, p)
                        countSticker--
                        if (countSticker == 0) break
                    }
                }
            }
        }

        if (countColor > 0) {
            // Other pictures need state&7203=32: bit 32 set, bits 1 and 2 clear, and 4096, 2048
            // and 1024 clear.
            val ttList =
                queryPictures("select * from t_picture where visible_date<? and state&7203=32 order by visible_date,num limit $countColor",
                    args
                )
            if (ttList.isNotEmpty()) {
                ttList.forEach {
                    it.reset()

                    it.visibleDate = today
                    update(it)
                }
                countColor -= ttList.size
                list.addAll(0, ttList)
            }

            if (countColor > 0) {
                // Reused rows are gathered in moved at its front, so they keep their relative
                // order when added back as one block.
                val moved = ArrayList<Picture>()
                for (i in list.size - 1 downTo 0) {
                    val p = list[i]
                    if (p.isReady() && p.isColorType()) {
                        p.reset()
                        p.visibleDate = today
                        update(p)
                        list.removeAt(i)
                        moved.add(0, p)
                        countColor--
                        if (countColor == 0) break
                    }
                }
                list.addAll(0, moved)
            }

        }

        return list
    }

    fun existsByNum(num: Int): Boolean {
        var b = false
        val cursor = dao?.database?.rawQuery(
            "select _id from t_picture where num=? limit 1",
            arrayOf("$num")
        )
        if (cursor != null && cursor.moveToNext()) {
            b = true
            cursor.close()
        } else {
            cursor?.close()
        }
        return b
    }

    /**
     * Visible by today with bits 8 and 32 both set (40 = 32+8).
     */
    fun getFavoritePictures() = queryPictures(
        "select * from t_picture where visible_date<=? and state&40=40  order by num desc",
        arrayOf(DateUtil.toDay(System.currentTimeMillis()).toString())
    )

    /**
     * Rows with bits 2048 and 32 set and 1024 clear, with no date limit; unstamped ones are reset
     * and saved first.
     */
    fun findChosenPics(): ArrayList<Picture> {
        val list = queryPictures(
            "select * from t_picture where state&3104=2080  order by num desc"
            , emptyArray()
        )
        list.forEach {
            if (!it.isStamped()) {
                it.reset()
                update(it)
            }
        }
        return list
    }

    private fun queryPictures(sql: String?, args: Array<String>): ArrayList<Picture> {

        val cursor = dao?.database?.rawQuery(sql, args)

        val list = ArrayList<Picture>(cursor?.count ?: 0)

        while (null != cursor && cursor.moveToNext()) {

            // Rows that read as null or throw are skipped, so the list can be shorter than the
            // cursor count.
            try {
                list.add(readPicture(cursor, 0)!!)
            } catch (e: Exception) {
            }

        }

        cursor?.close()

        return list
    }

    /**
     * Clears bit 32 on the listed nums, joined with commas into the SQL; [3,7] gives num in (3,7),
     * and an empty list runs nothing.
     */
    fun clearPickFlag(nums: ArrayList<Int>) {
        if (nums.size > 0) {
            val buffer = StringBuffer("" + nums[0])
            for (i in 1 until nums.size) {
                buffer.append(',').append(nums[i])
            }

            val dao = this.dao
            val db = dao?.database
            val sql =
                "update t_picture set state=state&(~32) where state&32=32 and num in ($buffer)"
            db?.execSQL(sql)
        }
    }

    fun setPickFlag(nums: ArrayList<Int>) {
        if (nums.size > 0) {
            val buffer = StringBuffer("" + nums[0])
            for (i in 1 until nums.size) {
                buffer.append(',').append(nums[i])
            }

            val dao = this.dao
            val db = dao?.database
            val sql =
                "update t_picture set state=state|32 where state&32=0 and num in ($buffer)"
            db?.execSQL(sql)
        }
    }

    protected open fun readPicture(cursor: Cursor, offset: Int): Picture? {
        val dao = dao
        return (if (dao is PictureDao) dao.readEntity(cursor, offset) else null)
    }

    fun findPicById(id: Long?): Picture? {
        return dao?.load(id)
    }

    /**
     * Gives bit 2048 to exactly the listed rows; nums must not be empty, since nums[0] is read.
     * Returns false when no cursor is available or no listed row lacks the bit.
     */
    fun toggleHidden(nums: ArrayList<Int>): Boolean {
        var success = false
        val sb = StringBuffer("${nums[0]}")
        for (i in 1 until nums.size) {
            sb.append(',').append(nums[i])
        }
        val sql =
            "select count(*) from t_picture where state&2048=0 and num in ($sb)"
        val dao = this.dao
        val c = dao?.database?.rawQuery(sql, null)
        if (c != null && c.moveToNext()) {
            val count = c.getInt(0)
            c.close()
            // Example with nums [3,5]: both lack the bit, count 2, one update flips it on them and
            // on every row holding it; only 3 lacks it, count 1, bit cleared everywhere then set
            // on 3 and 5; neither lacks it, count 0, no change.
            when (count) {
                nums.size -> {
                    dao?.database?.execSQL("update t_picture set state=(state&~2048)|(~state&2048) where state&2048=2048 or num in ($sb)")
                }
                0 -> return false
                else -> {
                    dao?.database?.execSQL("update t_picture set state=state&(~2048)")
                    dao?.database?.execSQL("update t_picture set state=state|2048 where num in ($sb)")
                }
            }

            success = true
        } else c?.close()

        return success
    }

    fun resetUnlockSticker() {
        dao?.database?.execSQL("update t_picture set UNLOCK_STICKER=1023")
    }

    fun updatePicture(p: Picture) {
        dao?.update(p)
    }

    /**
     * A null picture is ignored; saveUnlock and updateRecord route here too.
     */
    fun savePicture(p: Picture?) {
        p?.let { updatePicture(it) }
    }

    fun saveUnlock(p: Picture?) = savePicture(p)

    fun updateRecord(p: Picture?) = savePicture(p)
}

/*
 * Reads and writes TrainAi rows of t_train_ai through the DAO taken from the application's DAO
 * session when the repository is built. Most listings are raw SQL that filters on bit masks of
 * state and splits rows at number 317. The rows are either mapped to entities by queryTrainAi or
 * read as a single column. Without a DAO, lists come back empty and counts come back zero, and
 * each raw query closes its cursor before returning.
 */
package com.learn.draw.sub.repository

import com.learn.draw.sub.App
import com.learn.draw.sub.database.dao.TrainAiDao
import com.learn.draw.sub.helper.entity.TrainAi

class TrainAiRepository {
    private val trainAiDao: TrainAiDao?

    init {
        val app = App.getInstance()
        trainAiDao = app?.daoSession?.trainAiDao
    }

    /**
     * readEntity starts at column 0, so the SQL must select every column of t_train_ai in the
     * DAO's order, as select * does; the list is presized to the row count.
     */
    private fun queryTrainAi(sql: String, args: Array<String>): ArrayList<TrainAi> {
        val cursor = trainAiDao?.database?.rawQuery(sql, args)
        val result = ArrayList<TrainAi>(cursor?.count ?: 0)
        while (cursor?.moveToNext() == true) {
            result.add(trainAiDao?.readEntity(cursor, 0)!!)
        }
        cursor?.close()
        return result
    }

    fun saveTrainAi(trainAi: TrainAi): Long? {
        return trainAiDao?.insertOrReplace(trainAi)
    }

    /**
     * Keeps rows whose state has the 8 bit clear and whose number is at most 317, highest number
     * first: state 9 is dropped since 9&8=8.
     */
    fun listActiveTrainAi(): ArrayList<TrainAi> {
        return queryTrainAi(
            "select * from t_train_ai where " +
                "state & 8 = 0 " +
                " and number<=317" +
                " order by number desc",
            emptyArray()
        )
    }

    /**
     * state&3=1 needs the 1 bit set and the 2 bit clear: state 5 gives 1 and matches, while state
     * 7 gives 3 and does not.
     */
    fun listQualifiedTrainAiIds(): ArrayList<Long> {
        val cursor = trainAiDao?.database?.rawQuery(
            "select _id from t_train_ai where state&3=1" +
                " and number>200",
            emptyArray()
        )
        val result = ArrayList<Long>(cursor?.count ?: 0)
        while (cursor?.moveToNext() == true) result.add(cursor.getLong(0))
        cursor?.close()
        return result
    }

    fun listTrainAiAbove317(): ArrayList<TrainAi> {
        return queryTrainAi("select * from t_train_ai where number>317 order by number", emptyArray())
    }

    fun findTrainAiById(id: Long): TrainAi? {
        return trainAiDao?.load(id)
    }

    /**
     * Unlike listActiveTrainAi, this count has no number limit, so it can exceed that list's size.
     */
    fun countActiveTrainAi(): Int {
        var count = 0
        val cursor = trainAiDao?.database?.rawQuery(
            "select count(*) from t_train_ai where state&8=0",
            emptyArray()
        )
        if (cursor?.moveToNext() == true) {
            count = cursor.getInt(0)
        }
        cursor?.close()
        return count
    }

    fun listAllTrainAiNumbers(): ArrayList<Int> {
        val cursor = trainAiDao?.database?.rawQuery("select number from t_train_ai", emptyArray())
        val result = ArrayList<Int>(cursor?.count ?: 0)
        while (cursor?.moveToNext() == true) {
            result.add(cursor.getInt(0))
        }
        cursor?.close()
        return result
    }

    fun countInProgressTrainAi(): Int {
        var count = 0
        val cursor = trainAiDao?.database?.rawQuery(
            "select count(*) from t_train_ai where state&1=1",
            emptyArray()
        )
        if (cursor?.moveToNext() == true) {
            count = cursor.getInt(0)
        }
        cursor?.close()
        return count
    }

    fun findMinTrainAiNumber(): Int {
        // Returns 0 when the DAO is unavailable or the table is empty.
        val dao = trainAiDao ?: return 0
        // Ascending order with limit 1 leaves unique() at most one row, the one with the smallest
        // number.
        return dao.queryBuilder()
            .orderAsc(TrainAiDao.Properties.Number)
            .limit(1)
            .unique()
            ?.number ?: 0
    }

    /**
     * state&9=0 needs both the 1 bit and the 8 bit clear: state 2 matches, state 1 or 8 does not.
     */
    fun listLowNumberPendingTrainAiIds(): ArrayList<Long> {
        val cursor = trainAiDao?.database?.rawQuery(
            "select _id from t_train_ai where state&9=0 and number <=317",
            emptyArray()
        )
        val result = ArrayList<Long>(cursor?.count ?: 0)
        while (cursor?.moveToNext() == true) {
            result.add(cursor.getLong(0))
        }
        cursor?.close()
        return result
    }

    fun listHighNumberPendingTrainAiIds(): ArrayList<Long> {
        val cursor = trainAiDao?.database?.rawQuery(
            "select _id from t_train_ai where " +
                "state & 9 = 0 " +
                " and number>317",
            emptyArray()
        )
        val result = ArrayList<Long>(cursor?.count ?: 0)
        while (cursor?.moveToNext() == true) {
            result.add(cursor.getLong(0))
        }
        cursor?.close()
        return result
    }

    fun updateTrainAi(trainAi: TrainAi) {
        trainAiDao?.update(trainAi)
    }
}

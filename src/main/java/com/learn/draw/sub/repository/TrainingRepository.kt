/*
 * Reads and writes Training rows of t_training through the DAO from the application's DAO session.
 * It uses the same state bit masks as the TrainAi repository, with no number split. Without a DAO,
 * lists are empty and the count is zero.
 */
package com.learn.draw.sub.repository

import com.learn.draw.sub.App
import com.learn.draw.sub.database.dao.TrainingDao
import com.learn.draw.sub.helper.entity.Training

class TrainingRepository {
    private val trainingDao: TrainingDao?

    init {
        val app = App.getInstance()
        trainingDao = app?.daoSession?.trainingDao
    }

    /**
     * Maps each row from column 0 with readEntity, so the SQL must select all columns in the DAO's
     * order; every row is read before the cursor is closed.
     */
    private fun queryTraining(sql: String, args: Array<String>): ArrayList<Training> {
        val cursor = trainingDao?.database?.rawQuery(sql, args)
        val result = ArrayList<Training>(cursor?.count ?: 0)
        while (cursor?.moveToNext() == true) {
            result.add(trainingDao?.readEntity(cursor, 0)!!)
        }
        cursor?.close()
        return result
    }

    fun saveTraining(training: Training): Long? {
        return trainingDao?.insertOrReplace(training)
    }

    fun listActiveTraining(): ArrayList<Training> {
        return queryTraining(
            "select * from t_training where state&8=0",
            emptyArray()
        )
    }

    fun findTrainingById(id: Long): Training? {
        return trainingDao?.load(id)
    }

    fun countInProgressTraining(): Int {
        var count = 0
        val cursor = trainingDao?.database?.rawQuery(
            "select count(*) from t_training where state&1=1",
            emptyArray()
        )
        if (cursor?.moveToNext() == true) {
            count = cursor.getInt(0)
        }
        cursor?.close()
        return count
    }

    /**
     * state&9=0 keeps rows whose 1 and 8 bits are both clear, for example state 4, but not state 5
     * or 12.
     */
    fun listPendingTrainingIds(): ArrayList<Long> {
        val cursor = trainingDao?.database?.rawQuery(
            "select _id from t_training where state&9=0",
            emptyArray()
        )
        val result = ArrayList<Long>(cursor?.count ?: 0)
        while (cursor?.moveToNext() == true) {
            result.add(cursor.getLong(0))
        }
        cursor?.close()
        return result
    }

    fun updateTraining(training: Training) {
        trainingDao?.update(training)
    }
}

/*
 * Upgrades the greenDAO schema by running every step whose threshold the stored version has not
 * passed, so an install at version 1 replays all steps in order. Most steps hand one DAO class to
 * MigrationHelper; the version-4 step rewrites t_picture state bits inside one transaction.
 */
package com.learn.draw.sub.helper

import android.content.Context

import com.ixtafen.util.DateUtil
import com.learn.draw.sub.App
import com.learn.draw.sub.database.dao.DaoMaster
import com.learn.draw.sub.database.dao.PictureDao
import com.learn.draw.sub.database.dao.SubjectDao
import com.learn.draw.sub.database.dao.TrainAiDao
import com.learn.draw.sub.database.dao.TrainingDao

import org.greenrobot.greendao.database.Database

class DatabaseHelper(context: Context, name: String) : DaoMaster.OpenHelper(context, name, null) {
    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        if (oldVersion <= 1) {
            MigrationHelper.migrate(db, PictureDao::class.java)
        }

        if (oldVersion <= 2) {
            MigrationHelper.migrate(db, SubjectDao::class.java)
        }
        if (oldVersion <= 3) {
            MigrationHelper.migrate(db, TrainingDao::class.java)
        }
        if (oldVersion <= 4) {
            db.beginTransaction()
            // Both updates touch only rows visible by today's date.
            val ts = "visible_date <= ${DateUtil.getToday(App.instance)}"
            db.execSQL("update t_picture set state=state|4096 where state & 792 != 0 and $ts")
            // Runs after the previous update, so rows it just gave bit 4096 are skipped.
            db.execSQL("update t_picture set state=state|12288 where state & 4096 == 0 and $ts")
            db.setTransactionSuccessful()
            db.endTransaction()
        }

        if(oldVersion<6){
            MigrationHelper.migrate(db, TrainAiDao::class.java)
        }


    }

    companion object {
        private const val TAG = "HMROpenHelper"
    }

}

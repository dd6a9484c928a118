package com.learn.draw.sub.helper

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.internal.DaoConfig

/**
 * Brings a DAO's table to its current schema and keeps the rows: the old table is renamed, the
 * new one created, and the columns both share are copied over (new number columns start at 0).
 * A table that did not exist yet is just created.
 */
object MigrationHelper {
    fun migrate(db: Database, vararg daoClasses: Class<out AbstractDao<*, *>>) {
        for (daoClass in daoClasses) {
            val config = DaoConfig(db, daoClass)
            val table = config.tablename
            val temp = "${table}_temp"
            val oldColumns = columnsOf(db, table)
            if (oldColumns.isNotEmpty()) {
                db.execSQL("DROP TABLE IF EXISTS \"$temp\"")
                db.execSQL("ALTER TABLE \"$table\" RENAME TO \"$temp\"")
            }
            daoClass.getMethod("createTable", Database::class.java, Boolean::class.javaPrimitiveType)
                .invoke(null, db, false)
            if (oldColumns.isNotEmpty()) {
                val columns = config.properties.joinToString(",") { "\"${it.columnName}\"" }
                val values = config.properties.joinToString(",") {
                    when {
                        it.columnName.uppercase() in oldColumns -> "\"${it.columnName}\""
                        it.type.isPrimitive -> "0"
                        else -> "NULL"
                    }
                }
                db.execSQL("INSERT INTO \"$table\" ($columns) SELECT $values FROM \"$temp\"")
                db.execSQL("DROP TABLE \"$temp\"")
            }
        }
    }

    private fun columnsOf(db: Database, table: String): Set<String> {
        val columns = HashSet<String>()
        db.rawQuery("PRAGMA table_info(\"$table\")", null).use {
            while (it.moveToNext()) columns.add(it.getString(1).uppercase())
        }
        return columns
    }
}

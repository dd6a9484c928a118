/*
 * Generic greenDAO repository: the subclass's createDao supplies the DAO at construction, and with
 * a null DAO each call does nothing and save returns 0.
 */
package com.learn.draw.sub.repository

import org.greenrobot.greendao.AbstractDao

abstract class BaseRepository<T> {
    protected val dao: AbstractDao<T, Long>? = createDao()

    abstract fun createDao(): AbstractDao<T, Long>?

    fun save(obj: T): Long {
        return dao?.insertOrReplace(obj) ?: 0L
    }

    fun load(id: Long): T? {
        return dao?.load(id)
    }

    fun update(obj: T) {
        dao?.update(obj)
    }

}

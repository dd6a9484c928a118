/*
 * Manages saved Work records and their files on disk through the DAO from the application's DAO
 * session. Saving turns a zero id into null before insertOrReplace, and deleting removes the four
 * files named by the record and then the row. Several methods dereference the DAO with !!, so they
 * throw when no session exists.
 */
package com.learn.draw.sub.repository

import com.learn.draw.sub.App
import com.learn.draw.sub.database.dao.WorkDao
import com.learn.draw.sub.helper.entity.Work
import java.io.File

class WorkRepository {
    private val workDao: WorkDao?

    init {
        val app = App.getInstance()
        workDao = app?.daoSession?.workDao
    }

    /**
     * The File.delete() results are ignored, so a missing file does not stop the database row from
     * being removed.
     */
    fun deleteWorkAndFiles(work: Work) {
        // 从本地数据库中删除作品，并删除对应的文件
        val img = File(work.filePath)
        img.delete()
        val bin = File(work.dataPath)
        bin.delete()
        val last = File(work.lastPath)
        last.delete()
        val json = File(work.jsonPath)
        json.delete()
        // 最后删除数据库记录
        workDao?.delete(work)
    }

    fun findWorkByPicId(picId: Long?): Work? {
        // Several works may share a picId; ordering by updateTime descending with limit 1 returns
        // the most recently updated one.
        return workDao!!.queryBuilder()
            .where(WorkDao.Properties.PicId.eq(picId))
            .orderDesc(WorkDao.Properties.UpdateTime)
            .limit(1)
            .unique()
    }

    fun saveWork(work: Work): Long {
        // 新记录 id 必须从 0 改成 null，这样才会得到新的 id
        if (work.id == 0L) work.id = null
        // 如果 primary key 存在，则会执行更新表，否则执行 insert 操作
        return workDao!!.insertOrReplace(work)
    }

    fun listWorksByUpdateTime(): ArrayList<Work> {
        return (workDao!!.queryBuilder().orderDesc(WorkDao.Properties.UpdateTime).list() as? ArrayList<Work>)
            ?: arrayListOf()
    }

    fun findWorkById(id: Long?): Work? {
        return workDao?.load(id)
    }
}

/*
 * Defines schema version 6 and the six DAOs it covers. The static methods create or drop every
 * table in one pass, the constructor registers each DAO class so its configuration lands in
 * daoConfigMap, and newSession hands that map to a DaoSession, which builds the working DAOs.
 * OpenHelper ties table creation to the first opening of a database file.
 */
package com.learn.draw.sub.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 6): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper; raising it on an existing database makes the helper run the
     * subclass's upgrade path instead of onCreate.
     */
    public static final int SCHEMA_VERSION = 6;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        PictureDao.createTable(db, ifNotExists);
        SubjectDao.createTable(db, ifNotExists);
        WorkDao.createTable(db, ifNotExists);
        TrainingDao.createTable(db, ifNotExists);
        TrainAiDao.createTable(db, ifNotExists);
        ColorDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        PictureDao.dropTable(db, ifExists);
        SubjectDao.dropTable(db, ifExists);
        WorkDao.dropTable(db, ifExists);
        TrainingDao.dropTable(db, ifExists);
        TrainAiDao.dropTable(db, ifExists);
        ColorDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // A DAO class that is not registered here has no entry in daoConfigMap, and DaoSession's
        // constructor would then fail when it looks that entry up and clones it.
        registerDaoClass(PictureDao.class);
        registerDaoClass(SubjectDao.class);
        registerDaoClass(WorkDao.class);
        registerDaoClass(TrainingDao.class);
        registerDaoClass(TrainAiDao.class);
        registerDaoClass(ColorDao.class);
    }

    public DaoSession newSession() {
        // The Session scope keeps one object per key for the session's lifetime, so loading the
        // same row twice returns the same instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}; upgrades are left to
     * the subclass.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false means no IF NOT EXISTS; onCreate runs only for a newly created database file,
            // where no table exists yet.
            createAllTables(db, false);
        }
    }
}

/*
 * Maps Subject objects to the ten-column t_subject table for greenDAO, in the same way as the
 * other table classes, except that the key lives in the entity's rowId accessors. bindValues,
 * readKey, getKey, hasKey and updateKeyAfterInsert all go through getRowId or setRowId, and the
 * constructor path of readEntity builds the entity without a key and sets it afterwards. The
 * property list, the CREATE TABLE text, bindValues and both readEntity methods share one column
 * order.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.learn.draw.sub.helper.entity.Subject;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "t_subject".
 */
public class SubjectDao extends AbstractDao<Subject, Long> {

    public static final String TABLENAME = "t_subject";

    /**
     * Properties of entity Subject; the column order is the table order.
     */
    public static class Properties {
        /**
         * The property is named id and mapped to _id, but the entity's accessors for it are
         * getRowId and setRowId, which are what the methods below call.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Num = new Property(1, int.class, "num", false, "NUM");
        public final static Property State = new Property(2, int.class, "state", false, "STATE");
        public final static Property BgColor = new Property(3, int.class, "bgColor", false, "BG_COLOR");
        public final static Property BtnColor = new Property(4, int.class, "btnColor", false, "BTN_COLOR");
        public final static Property CoverColor = new Property(5, int.class, "coverColor", false, "COVER_COLOR");
        public final static Property BannerBg = new Property(6, String.class, "bannerBg", false, "BANNER_BG");
        /**
         * COVER is the one TEXT column declared NOT NULL, so every stored Subject needs a cover
         * string.
         */
        public final static Property Cover = new Property(7, String.class, "cover", false, "COVER");
        public final static Property VisibleDate = new Property(8, int.class, "visibleDate", false, "VISIBLE_DATE");
        public final static Property Count = new Property(9, int.class, "count", false, "COUNT");
    }

    public SubjectDao(DaoConfig config) {
        super(config);
    }

    public SubjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // BANNER_BG is the only nullable column apart from the key.
        db.execSQL("CREATE TABLE " + constraint + "\"t_subject\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NUM\" INTEGER NOT NULL ," +
                "\"STATE\" INTEGER NOT NULL ," +
                "\"BG_COLOR\" INTEGER NOT NULL ," +
                "\"BTN_COLOR\" INTEGER NOT NULL ," +
                "\"COVER_COLOR\" INTEGER NOT NULL ," +
                "\"BANNER_BG\" TEXT ," +
                "\"COVER\" TEXT NOT NULL ," +
                "\"VISIBLE_DATE\" INTEGER NOT NULL ," +
                "\"COUNT\" INTEGER NOT NULL);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_subject\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Subject entity) {
        // Clearing resets parameters left over from a previous entity, so a null row id or banner
        // is sent as SQL NULL.
        stmt.clearBindings();
        Long id = entity.getRowId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNum());
        stmt.bindLong(3, entity.getState());
        stmt.bindLong(4, entity.getBgColor());
        stmt.bindLong(5, entity.getBtnColor());
        stmt.bindLong(6, entity.getCoverColor());
        String bannerBg = entity.getBannerBg();
        if (bannerBg != null) {
            stmt.bindString(7, bannerBg);
        }
        // Unlike bannerBg, this parameter is never skipped, so getCover must return a non-null
        // string, matching the NOT NULL column.
        stmt.bindString(8, entity.getCover());
        stmt.bindLong(9, entity.getVisibleDate());
        stmt.bindLong(10, entity.getCount());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Subject entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Subject readEntity(Cursor cursor, int offset) {
        // The constructor takes the nine non-key columns, read from offset plus 1 through offset
        // plus 9; with offset 0, NUM comes from index 1 and COUNT from index 9.
        Subject entity = new Subject(
                cursor.getInt(offset + 1),
                cursor.getInt(offset + 2),
                cursor.getInt(offset + 3),
                cursor.getInt(offset + 4),
                cursor.getInt(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.getString(offset + 7),
                cursor.getInt(offset + 8),
                cursor.getInt(offset + 9));
        // The key is set separately because the constructor has no key parameter; without this
        // step a loaded entity would have a null key, and hasKey would report it as not inserted.
        entity.setRowId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Subject entity, int offset) {
        // Refreshes every column of an existing object, key included, from the same positions as
        // the constructor path.
        entity.setRowId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNum(cursor.getInt(offset + 1));
        entity.setState(cursor.getInt(offset + 2));
        entity.setBgColor(cursor.getInt(offset + 3));
        entity.setBtnColor(cursor.getInt(offset + 4));
        entity.setCoverColor(cursor.getInt(offset + 5));
        entity.setBannerBg(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Read without an isNull check, relying on the NOT NULL constraint on COVER.
        entity.setCover(cursor.getString(offset + 7));
        entity.setVisibleDate(cursor.getInt(offset + 8));
        entity.setCount(cursor.getInt(offset + 9));
    }

    @Override
    protected final Long updateKeyAfterInsert(Subject entity, long rowId) {
        // Stores the row id SQLite assigned, so the next save of this object updates that row
        // instead of inserting a second one.
        entity.setRowId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Subject entity) {
        // Returns null for a null entity.
        return entity != null ? entity.getRowId() : null;
    }

    @Override
    public boolean hasKey(Subject entity) {
        // A null row id means the entity has not been inserted.
        return entity.getRowId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

/*
 * Maps Picture objects to the eleven-column t_picture table for greenDAO. createTable and
 * dropTable manage the table; bindValues writes an entity into statement parameters in column
 * order, readEntity builds or refills an entity from a cursor row, and readKey, getKey, hasKey and
 * updateKeyAfterInsert handle the row id that SQLite assigns on insert. The property list, the
 * CREATE TABLE text, bindValues and both readEntity methods must keep one column order, since
 * positions, not names, tie them together.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.learn.draw.sub.helper.entity.Picture;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "t_picture".
 */
public class PictureDao extends AbstractDao<Picture, Long> {

    public static final String TABLENAME = "t_picture";

    /**
     * Properties of entity Picture; the column order is the table order.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's cursor index at offset 0 and one less than its bind
         * position: SubId has ordinal 3, is read at offset plus 3 and bound at 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Num = new Property(1, int.class, "num", false, "NUM");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property SubId = new Property(3, Long.class, "subId", false, "SUB_ID");
        public final static Property State = new Property(4, int.class, "state", false, "STATE");
        public final static Property PreView = new Property(5, String.class, "preView", false, "PRE_VIEW");
        public final static Property VisibleDate = new Property(6, int.class, "visibleDate", false, "VISIBLE_DATE");
        public final static Property UnlockSticker = new Property(7, int.class, "unlockSticker", false, "UNLOCK_STICKER");
        public final static Property Version = new Property(8, int.class, "version", false, "VERSION");
        /**
         * Integer rather than int, so a NULL GROUP_ID reads back as null instead of as a number.
         */
        public final static Property GroupId = new Property(9, Integer.class, "groupId", false, "GROUP_ID");
        public final static Property PendingCount = new Property(10, int.class, "pendingCount", false, "PENDING_COUNT");
    }

    public PictureDao(DaoConfig config) {
        super(config);
    }

    public PictureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only CONTENT, SUB_ID, PRE_VIEW and GROUP_ID accept NULL besides the key; the other
        // columns are NOT NULL and are filled from primitive fields, so an insert always supplies
        // them.
        db.execSQL("CREATE TABLE " + constraint + "\"t_picture\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NUM\" INTEGER NOT NULL ," +
                "\"CONTENT\" TEXT ," +
                "\"SUB_ID\" INTEGER ," +
                "\"STATE\" INTEGER NOT NULL ," +
                "\"PRE_VIEW\" TEXT ," +
                "\"VISIBLE_DATE\" INTEGER NOT NULL ," +
                "\"UNLOCK_STICKER\" INTEGER NOT NULL ," +
                "\"VERSION\" INTEGER NOT NULL ," +
                "\"GROUP_ID\" INTEGER ," +
                "\"PENDING_COUNT\" INTEGER NOT NULL);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_picture\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Picture entity) {
        // Statements are reused across entities, so clearing first is what leaves each skipped
        // nullable parameter as SQL NULL rather than a value from the previous entity.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves NULL in the AUTOINCREMENT key, so SQLite chooses the new row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNum());
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
        Long subId = entity.getSubId();
        if (subId != null) {
            stmt.bindLong(4, subId);
        }
        stmt.bindLong(5, entity.getState());
        String preView = entity.getPreView();
        if (preView != null) {
            stmt.bindString(6, preView);
        }
        stmt.bindLong(7, entity.getVisibleDate());
        stmt.bindLong(8, entity.getUnlockSticker());
        stmt.bindLong(9, entity.getVersion());
        Integer groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(10, groupId);
        }
        stmt.bindLong(11, entity.getPendingCount());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Picture entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Picture readEntity(Cursor cursor, int offset) {
        // The cursor must hold this table's eleven columns starting at offset, in table order;
        // each nullable column is checked with isNull first so that NULL reaches the entity as
        // null.
        return new Picture(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getInt(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3),
                cursor.getInt(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.getInt(offset + 6),
                cursor.getInt(offset + 7),
                cursor.getInt(offset + 8),
                cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9),
                cursor.getInt(offset + 10));
    }

    @Override
    public void readEntity(Cursor cursor, Picture entity, int offset) {
        // Refills an existing object in place, as greenDAO does when refreshing an entity, using
        // the same positions as the constructor path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNum(cursor.getInt(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSubId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setState(cursor.getInt(offset + 4));
        entity.setPreView(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVisibleDate(cursor.getInt(offset + 6));
        entity.setUnlockSticker(cursor.getInt(offset + 7));
        entity.setVersion(cursor.getInt(offset + 8));
        entity.setGroupId(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setPendingCount(cursor.getInt(offset + 10));
    }

    @Override
    protected final Long updateKeyAfterInsert(Picture entity, long rowId) {
        // Receives the row id SQLite returned for the insert, so the object carries its key from
        // then on; for the third row inserted into a new table the id becomes 3.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Picture entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Picture entity) {
        // greenDAO's save relies on this to choose between update and insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true allows update() on Picture objects.
        return true;
    }

}

/*
 * Maps Work objects to rows of the SQLite table t_work for greenDAO and back. Each field has a
 * fixed column position in Properties, which bindValues and both readEntity methods must follow.
 * The two ArrayList fields, actions and chartlets, are stored as BLOBs. bindValues turns them into
 * bytes with SerializableConverter.toBytes, and the readers turn them back with fromBytes. After
 * an insert, updateKeyAfterInsert puts the new row id into the entity, and getKey and hasKey read
 * it from there.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import com.learn.draw.sub.data.Action;
import com.learn.draw.sub.data.ChartletData;
import com.learn.draw.sub.helper.entity.Work;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "t_work".
 */
public class WorkDao extends AbstractDao<Work, Long> {

    public static final String TABLENAME = "t_work";

    /**
     * Properties of entity Work; the column order is the table order.
     */
    public static class Properties {
        /**
         * Eleven columns, positions 0 to 10. Actions and Chartlets are ArrayList fields in Java
         * but BLOB columns in the table, so they always go through SerializableConverter.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PicId = new Property(1, Long.class, "picId", false, "PIC_ID");
        public final static Property UpdateTime = new Property(2, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property Thumbnail = new Property(3, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property Preview = new Property(4, String.class, "preview", false, "PREVIEW");
        public final static Property FirstImage = new Property(5, String.class, "firstImage", false, "FIRST_IMAGE");
        public final static Property SecondImage = new Property(6, String.class, "secondImage", false, "SECOND_IMAGE");
        public final static Property Actions = new Property(7, ArrayList.class, "actions", false, "ACTIONS");
        public final static Property Chartlets = new Property(8, ArrayList.class, "chartlets", false, "CHARTLETS");
        public final static Property State = new Property(9, int.class, "state", false, "STATE");
        public final static Property CurLinePos = new Property(10, int.class, "curLinePos", false, "CUR_LINE_POS");
    }

    public WorkDao(DaoConfig config) {
        super(config);
    }

    public WorkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left untouched instead of the CREATE
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // UPDATE_TIME, STATE and CUR_LINE_POS are NOT NULL and come from primitives, so every
        // insert fills them. Every other column may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"t_work\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"PIC_ID\" INTEGER ," +
                "\"UPDATE_TIME\" INTEGER NOT NULL ," +
                "\"THUMBNAIL\" TEXT ," +
                "\"PREVIEW\" TEXT ," +
                "\"FIRST_IMAGE\" TEXT ," +
                "\"SECOND_IMAGE\" TEXT ," +
                "\"ACTIONS\" BLOB ," +
                "\"CHARTLETS\" BLOB ," +
                "\"STATE\" INTEGER NOT NULL ," +
                "\"CUR_LINE_POS\" INTEGER NOT NULL);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_work\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Work entity) {
        // Clearing first keeps a null field from reusing a value bound for an earlier entity on
        // the same statement.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves _id NULL, so AUTOINCREMENT assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long picId = entity.getPicId();
        // A null picId leaves PIC_ID NULL, and readEntity gives null back rather than 0.
        if (picId != null) {
            stmt.bindLong(2, picId);
        }
        stmt.bindLong(3, entity.getUpdateTime());
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(4, thumbnail);
        }
        String preview = entity.getPreview();
        if (preview != null) {
            stmt.bindString(5, preview);
        }
        String firstImage = entity.getFirstImage();
        if (firstImage != null) {
            stmt.bindString(6, firstImage);
        }
        String secondImage = entity.getSecondImage();
        if (secondImage != null) {
            stmt.bindString(7, secondImage);
        }
        ArrayList<Action> actions = entity.getActions();
        if (actions != null) {
            // Only a null list leaves ACTIONS NULL and reads back as null. Any list object is
            // written as serialized bytes.
            stmt.bindBlob(8, SerializableConverter.toBytes(actions));
        }
        ArrayList<ChartletData> chartlets = entity.getChartlets();
        if (chartlets != null) {
            stmt.bindBlob(9, SerializableConverter.toBytes(chartlets));
        }
        // Bind indexes are one more than the Property positions, so state at position 9 binds at
        // 10 and curLinePos at 10 binds at 11.
        stmt.bindLong(10, entity.getState());
        stmt.bindLong(11, entity.getCurLinePos());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Work entity) {
        // Wraps the Android statement so both kinds use the binding method above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the cursor offset where this entity's columns begin. NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Work readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order. A BLOB column is handed to fromBytes only
        // when it is not NULL, so a NULL list column reaches the constructor as null.
        return new Work(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
                cursor.getLong(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : SerializableConverter.<ArrayList<Action>>fromBytes(cursor.getBlob(offset + 7)),
                cursor.isNull(offset + 8) ? null : SerializableConverter.<ArrayList<ChartletData>>fromBytes(cursor.getBlob(offset + 8)),
                cursor.getInt(offset + 9),
                cursor.getInt(offset + 10));
    }

    @Override
    public void readEntity(Cursor cursor, Work entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPicId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        // UPDATE_TIME is NOT NULL, so it is read with getLong without an isNull check.
        entity.setUpdateTime(cursor.getLong(offset + 2));
        entity.setThumbnail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPreview(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFirstImage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSecondImage(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Column 7, the actions BLOB, goes through setData, and column 8 goes through
        // setChartletData. Both are deserialized only when the column is not NULL.
        entity.setData(cursor.isNull(offset + 7) ? null : SerializableConverter.<ArrayList<Action>>fromBytes(cursor.getBlob(offset + 7)));
        entity.setChartletData(cursor.isNull(offset + 8) ? null : SerializableConverter.<ArrayList<ChartletData>>fromBytes(cursor.getBlob(offset + 8)));
        entity.setState(cursor.getInt(offset + 9));
        // Column 10, CUR_LINE_POS, is handed to setLineMode.
        entity.setLineMode(cursor.getInt(offset + 10));
    }

    @Override
    protected final Long updateKeyAfterInsert(Work entity, long rowId) {
        // rowId is the row SQLite assigned. Storing it in the entity makes hasKey true afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Work entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Work entity) {
        // Expects a non-null entity. It is true once an id is set, for example after
        // updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

/*
 * Maps Training objects to rows of the SQLite table t_training for greenDAO and back. Properties
 * fixes each field's column position. createTable and dropTable manage the table. bindValues
 * writes an entity into a statement by those positions, and the two readEntity methods rebuild one
 * from a cursor starting at a column offset. After an insert, updateKeyAfterInsert stores the new
 * row id in the entity, which getKey and hasKey then report.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.learn.draw.sub.helper.entity.Training;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "t_training".
 */
public class TrainingDao extends AbstractDao<Training, Long> {

    public static final String TABLENAME = "t_training";

    /**
     * Properties of entity Training; the column order is the table order.
     */
    public static class Properties {
        /**
         * The first Property argument is the column's position. bindValues binds it at that
         * position plus one, and readEntity reads it at offset plus that position, so all three
         * must change together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property State = new Property(2, int.class, "state", false, "STATE");
        public final static Property ImagePath = new Property(3, String.class, "imagePath", false, "IMAGE_PATH");
        public final static Property ThumbPath = new Property(4, String.class, "thumbPath", false, "THUMB_PATH");
        public final static Property Content = new Property(5, byte[].class, "content", false, "CONTENT");
    }

    public TrainingDao(DaoConfig config) {
        super(config);
    }

    public TrainingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of the CREATE failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"t_training\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NAME\" TEXT ," +
                "\"STATE\" INTEGER NOT NULL ," +
                "\"IMAGE_PATH\" TEXT ," +
                "\"THUMB_PATH\" TEXT ," +
                "\"CONTENT\" BLOB);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_training\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Training entity) {
        // A statement can be bound again for another entity. Clearing first means a null field
        // leaves its column NULL instead of the value bound for the previous entity.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves column 1 NULL, so SQLite's AUTOINCREMENT assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        // STATE is NOT NULL and comes from a primitive int, so it is always bound, even when it is
        // 0.
        stmt.bindLong(3, entity.getState());
        String imagePath = entity.getImagePath();
        if (imagePath != null) {
            stmt.bindString(4, imagePath);
        }
        String thumbPath = entity.getThumbPath();
        if (thumbPath != null) {
            stmt.bindString(5, thumbPath);
        }
        byte[] content = entity.getContent();
        if (content != null) {
            stmt.bindBlob(6, content);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Training entity) {
        // Wraps the Android statement so both statement kinds go through the one binding method
        // above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row. Column 0 from there is
        // _id, and a NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Training readEntity(Cursor cursor, int offset) {
        // Argument order follows the column positions. Nullable columns are checked with isNull,
        // so NULL comes back as null, while STATE, declared NOT NULL, is read directly as an int.
        return new Training(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.getInt(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5));
    }

    @Override
    public void readEntity(Cursor cursor, Training entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setState(cursor.getInt(offset + 2));
        entity.setImagePath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(Training entity, long rowId) {
        // rowId is the row SQLite assigned. Storing it in the entity makes hasKey true for it from
        // now on.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Training entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Training entity) {
        // Expects a non-null entity. It is true exactly when an id is set, for example after
        // updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

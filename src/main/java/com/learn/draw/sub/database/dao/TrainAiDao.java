/*
 * Maps TrainAi objects to the ten-column t_train_ai table for greenDAO, including a BLOB column
 * for raw image bytes and a 64-bit time column. bindValues fills statement parameters in column
 * order and skips nullable fields that are null, readEntity builds or refills an entity from a
 * cursor row, and readKey, getKey, hasKey and updateKeyAfterInsert handle the row id SQLite
 * assigns. The property list, the CREATE TABLE text, bindValues and both readEntity methods must
 * keep one column order, because positions, not names, tie them together.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.learn.draw.sub.helper.entity.TrainAi;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "t_train_ai".
 */
public class TrainAiDao extends AbstractDao<TrainAi, Long> {

    public static final String TABLENAME = "t_train_ai";

    /**
     * Properties of entity TrainAi; the column order is the table order.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Number = new Property(1, int.class, "number", false, "NUMBER");
        public final static Property State = new Property(2, int.class, "state", false, "STATE");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property Score = new Property(4, int.class, "score", false, "SCORE");
        public final static Property Thum = new Property(5, String.class, "thum", false, "THUM");
        public final static Property ImagePath = new Property(6, String.class, "imagePath", false, "IMAGE_PATH");
        public final static Property UploadPath = new Property(7, String.class, "uploadPath", false, "UPLOAD_PATH");
        /**
         * The byte array is stored directly in the row, so loading an entity reads the whole array
         * into memory.
         */
        public final static Property ImageBytes = new Property(8, byte[].class, "imageBytes", false, "IMAGE_BYTES");
        /**
         * A primitive long read with getLong, so values beyond the int range survive; 5000000000
         * fits here but would overflow an int.
         */
        public final static Property FinishTime = new Property(9, long.class, "finishTime", false, "FINISH_TIME");
    }

    public TrainAiDao(DaoConfig config) {
        super(config);
    }

    public TrainAiDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NUMBER, STATE, SCORE and FINISH_TIME are NOT NULL and come from primitive fields; the
        // four TEXT columns and IMAGE_BYTES accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"t_train_ai\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NUMBER\" INTEGER NOT NULL ," +
                "\"STATE\" INTEGER NOT NULL ," +
                "\"CONTENT\" TEXT ," +
                "\"SCORE\" INTEGER NOT NULL ," +
                "\"THUM\" TEXT ," +
                "\"IMAGE_PATH\" TEXT ," +
                "\"UPLOAD_PATH\" TEXT ," +
                "\"IMAGE_BYTES\" BLOB ," +
                "\"FINISH_TIME\" INTEGER NOT NULL);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_train_ai\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TrainAi entity) {
        // The statement is reused, and a null field skips its bind, so without this reset that
        // parameter would keep the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNumber());
        stmt.bindLong(3, entity.getState());
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
        stmt.bindLong(5, entity.getScore());
        String thum = entity.getThum();
        if (thum != null) {
            stmt.bindString(6, thum);
        }
        String imagePath = entity.getImagePath();
        if (imagePath != null) {
            stmt.bindString(7, imagePath);
        }
        String uploadPath = entity.getUploadPath();
        if (uploadPath != null) {
            stmt.bindString(8, uploadPath);
        }
        // A null array is left unbound, so the column stores NULL.
        byte[] imageBytes = entity.getImageBytes();
        if (imageBytes != null) {
            stmt.bindBlob(9, imageBytes);
        }
        // bindLong keeps the full 64-bit value.
        stmt.bindLong(10, entity.getFinishTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TrainAi entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TrainAi readEntity(Cursor cursor, int offset) {
        // Reads offset plus 0 through offset plus 9 in table order; with offset 0 the blob comes
        // from index 8 and the finish time from index 9, and nullable columns go through isNull so
        // that NULL reaches the entity as null.
        return new TrainAi(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getInt(offset + 1),
                cursor.getInt(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.getInt(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
                cursor.isNull(offset + 8) ? null : cursor.getBlob(offset + 8),
                cursor.getLong(offset + 9));
    }

    @Override
    public void readEntity(Cursor cursor, TrainAi entity, int offset) {
        // Refills an existing object from the same positions, as greenDAO does when it refreshes
        // an entity already in memory.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNumber(cursor.getInt(offset + 1));
        entity.setState(cursor.getInt(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setScore(cursor.getInt(offset + 4));
        entity.setThum(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setImagePath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUploadPath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setImageBytes(cursor.isNull(offset + 8) ? null : cursor.getBlob(offset + 8));
        entity.setFinishTime(cursor.getLong(offset + 9));
    }

    @Override
    protected final Long updateKeyAfterInsert(TrainAi entity, long rowId) {
        // Copies the new row id into the entity so later updates and deletes can find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TrainAi entity) {
        // A null entity yields a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(TrainAi entity) {
        // greenDAO's save relies on this: no id means insert, an id means update.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update() on TrainAi objects.
        return true;
    }

}

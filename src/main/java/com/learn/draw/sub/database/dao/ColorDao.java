/*
 * Maps Color2 objects to rows of the t_color table through greenDAO. The static methods create or
 * drop the table, bindValues writes an entity's three fields into statement parameters, and
 * readKey and the two readEntity methods turn a cursor row back into an entity. On insert the id
 * is left null, SQLite assigns the row id, and updateKeyAfterInsert copies it back so later
 * updates and deletes find the row.
 */
package com.learn.draw.sub.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.learn.draw.sub.helper.entity.Color2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "t_color".
 */
public class ColorDao extends AbstractDao<Color2, Long> {

    public static final String TABLENAME = "t_color";

    /**
     * Properties of entity Color2; the column order is the table order.
     */
    public static class Properties {
        /**
         * The ordinal is the column's cursor index when the row is read at offset 0, and one less
         * than its bind position, so Id is read at index 0 and bound at 1; the last argument is
         * the SQL column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Color = new Property(1, int.class, "color", false, "COLOR");
        public final static Property ColorType = new Property(2, int.class, "colorType", false, "COLOR_TYPE");
    }

    public ColorDao(DaoConfig config) {
        super(config);
    }

    public ColorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"t_color\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"COLOR\" INTEGER NOT NULL ," +
                "\"COLOR_TYPE\" INTEGER NOT NULL);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_color\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Color2 entity) {
        // Statements are reused across entities, so clearing first is what leaves parameter 1 as
        // SQL NULL when the id is null, and AUTOINCREMENT then picks a new key.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getColor());
        stmt.bindLong(3, entity.getColorType());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Color2 entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor, which is nonzero when they
        // follow other columns; with offset 3 the key is read from index 3 and COLOR_TYPE from
        // index 5.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Color2 readEntity(Cursor cursor, int offset) {
        return new Color2(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getInt(offset + 1),
                cursor.getInt(offset + 2));
    }

    @Override
    public void readEntity(Cursor cursor, Color2 entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setColor(cursor.getInt(offset + 1));
        entity.setColorType(cursor.getInt(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(Color2 entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Color2 entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Color2 entity) {
        // A null id marks an entity that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

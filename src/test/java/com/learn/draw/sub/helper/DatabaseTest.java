/*
 * Checks the greenDAO database two ways: that the App instance has created drawAI with the six
 * listed tables, and that DatabaseHelper, opening a hand-built version 1 file, upgrades it in
 * place. The old file holds only the version 1 picture columns and two rows, which are read back
 * after the upgrade to check kept values, a defaulted new column and added state bits.
 */
package com.learn.draw.sub.helper;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.learn.draw.sub.App;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database App opens at start, and the upgrade of an older one. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void appOpensDrawAiWithItsTables() {
        App app = App.Companion.instance();
        assertTrue(app.getDatabasePath("drawAI").exists());
        Database db = app.getDaoSession().getDatabase();
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every schema object; type='table' keeps only tables, and
        // try-with-resources closes the cursor.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        // The table name is the assertion message, so a failure names the missing table.
        for (String t : new String[]{"t_picture", "t_subject", "t_color", "t_training", "t_train_ai", "t_work"})
            assertTrue(t, tables.contains(t));
    }

    /** A version 1 database keeps its pictures, gains the new columns and gets the version 5 state bits. */
    @Test
    public void upgradeFromVersion1KeepsRows() {
        App app = App.Companion.instance();
        File file = app.getDatabasePath("old");
        // The databases folder may not exist yet, and SQLite cannot create the file without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE t_picture (_id INTEGER PRIMARY KEY AUTOINCREMENT, NUM INTEGER NOT NULL, CONTENT TEXT,"
                + " SUB_ID INTEGER, STATE INTEGER NOT NULL, PRE_VIEW TEXT, VISIBLE_DATE INTEGER NOT NULL)");
        old.execSQL("INSERT INTO t_picture (NUM, CONTENT, STATE, VISIBLE_DATE) VALUES (7, 'a', 8, 0), (9, 'b', 32, 0)");
        // setVersion writes user_version 1, which the open helper compares with its own version to
        // decide to upgrade.
        old.setVersion(1);
        old.close();

        Database db = new DatabaseHelper(app, "old").getWritableDb();
        try (Cursor c = db.rawQuery("select NUM, CONTENT, STATE, UNLOCK_STICKER from t_picture order by NUM", null)) {
            assertTrue(c.moveToNext());
            assertEquals(7, c.getInt(0));
            assertEquals("a", c.getString(1));
            // 8 | 4096 is 4104 and 32 | 12288 is 12320: each old state keeps its bits and gains
            // 4096, and the second row also gains 8192.
            assertEquals(8 | 4096, c.getInt(2));
            // UNLOCK_STICKER did not exist in version 1, so 0 is what the upgrade gives existing
            // rows.
            assertEquals(0, c.getInt(3));
            assertTrue(c.moveToNext());
            assertEquals(32 | 12288, c.getInt(2));
            assertFalse(c.moveToNext());
        }
        // rawQuery would throw on a missing table, so a row from count(*) shows t_train_ai was
        // created.
        try (Cursor c = db.rawQuery("select count(*) from t_train_ai", null)) {
            assertTrue(c.moveToNext());
        }
    }
}

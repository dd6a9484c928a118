/*
 * Checks that config loading fills AppSettings from the copies in filesDir/config or, when those
 * are broken, from bundled assets. The @Before waits for the load App.onCreate starts, then each
 * test reads AppSettings directly or reloads first. One test switches the default Locale between
 * reloads to pick names by language and country. Another corrupts the stored copies and checks
 * they are replaced. The last feeds loadTimes and loadCounts bad entries.
 */
package com.learn.draw.sub.config;

import static org.junit.Assert.*;

import com.learn.draw.sub.App;
import com.learn.draw.sub.AppSettings;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config files App loads at start into AppSettings, and their fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
    App app;
    File dir;

    /** Waits for the load App.onCreate starts on the network pool. */
    @Before
    public void appStarted() throws Exception {
        app = App.Companion.instance();
        dir = new File(app.getFilesDir(), "config");
        // Polls up to 200 times 25 ms, about 5 s, and never fails itself; if the load is late, the
        // test's own assertions report it. Both the 318 time limit and language.json must be
        // present.
        for (int i = 0; i < 200 && !(AppSettings.INSTANCE.getTrainAiTimeLimits().containsKey(318) && new File(dir, "language.json").exists()); i++) Thread.sleep(25);
    }

    @Test
    public void appStartFillsSettings() {
        assertArrayEquals(new String[]{"Shapes", "Circles, squares and more"}, AppSettings.INSTANCE.readStringArrayById().get(1));
        assertEquals(2, AppSettings.INSTANCE.getSubjectNamesVersion());
        assertEquals("Cat", AppSettings.INSTANCE.getStringMap().get("cat"));
        assertEquals(Integer.valueOf(40), AppSettings.INSTANCE.getTrainAiTimeLimits().get(318));
        assertTrue(new File(dir, "language.json").exists());
    }

    @Test
    public void namesFollowLanguageAndCountry() {
        // TAIWAN and CHINA share the language but differ in country, which selects traditional or
        // simplified names; the default is set back to US afterwards for later tests.
        Locale.setDefault(Locale.TAIWAN);
        ConfigLoader.INSTANCE.loadConfig(app);
        assertEquals("形狀", AppSettings.INSTANCE.readStringArrayById().get(1)[0]);
        Locale.setDefault(Locale.CHINA);
        ConfigLoader.INSTANCE.loadConfig(app);
        assertEquals("形状", AppSettings.INSTANCE.readStringArrayById().get(1)[0]);
        Locale.setDefault(Locale.US);
    }

    /** Broken copies in filesDir are applied from the bundled assets and replaced for the next load. */
    @Test
    public void brokenCopiesFallBackToAssets() throws Exception {
        // "{" does not parse at all, while the trainingAi.json written here parses but has no
        // version key.
        Files.write(new File(dir, "language.json").toPath(), "{".getBytes());
        Files.write(new File(dir, "trainingAi.json").toPath(), "{\"lng\":{}}".getBytes());
        // Clearing the settings first proves the values asserted below come from this load.
        AppSettings.INSTANCE.putStringMap(new java.util.HashMap<>());
        AppSettings.INSTANCE.setStringArrayById(null);
        ConfigLoader.INSTANCE.loadConfig(app);
        assertEquals("Shapes", AppSettings.INSTANCE.readStringArrayById().get(1)[0]);
        assertEquals("Cat", AppSettings.INSTANCE.getStringMap().get("cat"));
        assertEquals(2, JsonReader.INSTANCE.readJsonObject(new File(dir, "language.json")).getInt("version"));
        assertTrue(JsonReader.INSTANCE.readJsonObject(new File(dir, "trainingAi.json")).has("version"));
    }

    /** Entries that are not numbers are skipped (times) or read as 0 (counts). */
    @Test
    public void timesAndCountsSkipBadEntries() throws Exception {
        // Key "x" is not a number and value "a" is not an int, so only 5→7 is kept.
        ConfigLoader.INSTANCE.loadTimes(new JSONObject("{\"5\":7,\"x\":3,\"6\":\"a\"}"));
        assertEquals(Integer.valueOf(7), AppSettings.INSTANCE.getTrainAiTimeLimits().get(5));
        assertFalse(AppSettings.INSTANCE.getTrainAiTimeLimits().containsKey(6));
        // "a" becomes 0 in its slot, so the order keeps its length of 3 and positions.
        Files.write(new File(dir, "count.json").toPath(), "[3,\"a\",7]".getBytes());
        ConfigLoader.INSTANCE.loadCounts();
        assertArrayEquals(new int[]{3, 0, 7}, AppSettings.INSTANCE.getTrainAiOrder());
    }
}

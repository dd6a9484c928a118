package com.learn.draw.sub.repository;

import static org.junit.Assert.*;

import com.learn.draw.sub.App;
import com.learn.draw.sub.config.BitmapSaver;
import com.learn.draw.sub.config.JsonReader;
import com.learn.draw.sub.config.PicParser;
import com.learn.draw.sub.helper.entity.Picture;
import com.learn.draw.sub.helper.entity.Subject;
import com.learn.draw.sub.helper.entity.Work;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.greenrobot.greendao.database.Database;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first-run seed, the queries the home and subject screens call on it, and saved works. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    App app;

    /** Seeds as SplashActivity.copyDrawDatabase does on first run. */
    @Before
    public void seed() {
        app = App.Companion.instance();
        Database db = app.getDaoSession().getDatabase();
        db.beginTransaction();
        BitmapSaver.INSTANCE.copyDatabase(app, "draw.ai", db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Test
    public void seededDatabaseFillsHomeQueries() {
        PictureRepository pictures = new PictureRepository();
        SubjectRepository subjects = new SubjectRepository();
        assertTrue(pictures.findPics().size() >= 4);
        assertEquals(2, pictures.findChosenPics().size());
        List<Subject> banners = subjects.findBannerSubjects();
        assertEquals(3, banners.size());
        assertEquals(subjects.getVisibleSubjects().size(), banners.size() + subjects.findSubjects().size());
        assertEquals(3, pictures.getPicturesBySubId(banners.get(1).getId()).size());
        assertEquals(8, new ColorRepository().getColorsByType(ColorRepository.TYPE_LINE).length);
    }

    /** The version 21 upgrade parses local.json: the new subject and its pictures are added once. */
    @Test
    public void localJsonAddsSubjectOnce() {
        // An install from before version 21 was seeded with subjects 1 and 2 only.
        Database db = app.getDaoSession().getDatabase();
        db.execSQL("delete from t_picture where sub_id>2");
        db.execSQL("delete from t_subject where num>2");
        JSONObject json = JsonReader.INSTANCE.readAsset(app, "local.json");
        PicParser.INSTANCE.parsePics(json);
        PicParser.INSTANCE.parsePics(json);
        List<Subject> visible = new SubjectRepository().getVisibleSubjects();
        assertEquals(3, visible.size());
        assertEquals(3, visible.get(0).getNum());
        assertEquals(2, new PictureRepository().getPicturesBySubId(visible.get(0).getId()).size());
    }

    /** A chosen list moves the chosen flag to exactly those pictures; the same list again changes nothing. */
    @Test
    public void chosenListMovesTheFlag() {
        PictureRepository pictures = new PictureRepository();
        ArrayList<Integer> nums = new ArrayList<>(Arrays.asList(1, 2));
        assertTrue(pictures.toggleHidden(nums));
        List<Picture> chosen = pictures.findChosenPics();
        assertEquals(2, chosen.size());
        assertEquals(2, chosen.get(0).getNum());
        assertEquals(1, chosen.get(1).getNum());
        assertFalse(pictures.toggleHidden(nums));
    }

    /** A new work gets an id; saving again replaces it; the newest work of a picture is found. */
    @Test
    public void worksSaveAndFindNewest() {
        WorkRepository works = new WorkRepository();
        Work a = new Work();
        a.setId(0L);
        a.setPictureId(5L);
        a.setUpdateTime(1000L);
        long idA = works.saveWork(a);
        Work b = new Work();
        b.setPictureId(5L);
        b.setUpdateTime(2000L);
        long idB = works.saveWork(b);
        assertNotEquals(idA, idB);
        assertEquals(idB, (long) works.findWorkByPicId(5L).getId());
        a.setUpdateTime(3000L);
        works.saveWork(a);
        assertEquals(idA, (long) works.findWorkByPicId(5L).getId());
        assertEquals(2, works.listWorksByUpdateTime().size());
    }
}

/*
 * Tests the three list-image load tasks by handing each to BitmapLoader.load, waiting until the
 * target ImageView holds a BitmapDrawable, then reading back the path the task stored on its
 * entity. Before each test, seed copies the bundled draw.ai data into the app database inside a
 * transaction, so pictures and subjects exist; perfect-draw entries are seeded in their own test
 * from perfect_draw.json. showsBitmap is the shared wait, pumping the main looper and sleeping in
 * turn so a result posted from elsewhere can land.
 */
package com.learn.draw.sub.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.learn.draw.sub.App;
import com.learn.draw.sub.config.BitmapSaver;
import com.learn.draw.sub.config.JsonReader;
import com.learn.draw.sub.helper.entity.Picture;
import com.learn.draw.sub.helper.entity.Subject;
import com.learn.draw.sub.helper.entity.TrainAi;
import com.learn.draw.sub.repository.PictureRepository;
import com.learn.draw.sub.repository.SubjectRepository;
import com.learn.draw.sub.repository.TrainAiRepository;
import image.cache.BitmapLoader;
import java.io.File;
import java.util.Iterator;
import org.greenrobot.greendao.database.Database;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The list images: each loader, started through BitmapLoader as the lists do, shows a bitmap and records its file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadTaskTest {
    App app;

    @Before
    public void seed() {
        app = App.Companion.instance();
        Database db = app.getDaoSession().getDatabase();
        // setTransactionSuccessful must come before endTransaction, which otherwise rolls the copy
        // back.
        db.beginTransaction();
        BitmapSaver.INSTANCE.copyDatabase(app, "draw.ai", db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    static void showsBitmap(ImageView view) throws InterruptedException {
        // At most 200 rounds of idle plus a 25 ms sleep, about 5 seconds, before the final assert
        // fails.
        for (int i = 0; i < 200 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void pictureIsRenderedAndItsPreviewSaved() throws Exception {
        Picture pic = new PictureRepository().findPics().get(0);
        ImageView view = new ImageView(app);
        BitmapLoader.load(new PictureLoadTask(pic, view), true);
        showsBitmap(view);
        // Reloading by id reads what the task stored in the database rather than the object handed
        // to it.
        String preview = new PictureRepository().findPicById(pic.getId()).getPreView();
        // For a picture numbered 7 the expected path is filesDir/svg/svg_7.png.
        assertEquals(new File(app.getFilesDir(), "svg/svg_" + pic.getNum() + ".png").getAbsolutePath(), preview);
        // A non-empty file shows the preview was written, not only its path recorded.
        assertTrue(new File(preview).length() > 0);
    }

    @Test
    public void subjectCoverIsCopiedFromAssets() throws Exception {
        Subject subject = new SubjectRepository().findBannerSubjects().get(0);
        ImageView view = new ImageView(app);
        BitmapLoader.load(new SubjectLoadTask(subject, view), true);
        showsBitmap(view);
        // Re-read from the repository for the same reason as the picture preview: the stored path
        // is what counts.
        String cover = new SubjectRepository().load(subject.getId()).getPreView();
        assertTrue(new File(cover).exists());
    }

    /** Perfect-draw entries seeded as SplashActivity seeds them get a thumbnail. */
    @Test
    public void trainAiThumbnailIsDrawn() throws Exception {
        TrainAiRepository repository = new TrainAiRepository();
        JSONObject json = JsonReader.INSTANCE.readAsset(app, "perfect_draw.json");
        // Each key must be a number string, or parseInt throws; its value becomes the entry's
        // content.
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            TrainAi ai = new TrainAi();
            ai.setNum(Integer.parseInt(key));
            ai.setState(32);
            ai.setContent(json.getString(key));
            repository.saveTrainAi(ai);
        }
        TrainAi ai = repository.listActiveTrainAi().get(0);
        ImageView view = new ImageView(app);
        // The extra View and TextView are passed to the task along with the ImageView; only the
        // ImageView is checked.
        BitmapLoader.load(new TrainAiLoadTask(ai, new View(app), new TextView(app), view), true);
        showsBitmap(view);
        // getThum holds the thumbnail path the task saved, and that file must exist on disk.
        assertTrue(new File(repository.findTrainAiById(ai.getId()).getThum()).exists());
    }
}

/*
 * Runs the cloud sync code in Robolectric against a local HttpServer, a temporary JSON file and a
 * temporary directory. The server answers each GET from the files map and records each POST body
 * in posts. setUp seeds the database from the bundled asset, makes fresh temp paths for the two
 * system properties, starts the server on a free port and points AppSettings.serverUrl at it. Each
 * test writes the remote state, starts CloudSync or FirebaseSync, then polls with waitFor until
 * preferences, repositories or files show the result. The shared listener counts each callback
 * kind in calls.
 */
package com.learn.draw.sub.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.prefs.PrefUtil;
import com.learn.draw.sub.App;
import com.learn.draw.sub.AppSettings;
import com.learn.draw.sub.helper.entity.TrainAi;
import com.learn.draw.sub.helper.entity.Training;
import com.learn.draw.sub.repository.PictureRepository;
import com.learn.draw.sub.repository.SubjectRepository;
import com.learn.draw.sub.repository.TrainAiRepository;
import com.learn.draw.sub.repository.TrainingRepository;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.greenrobot.greendao.database.Database;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cloud sync against a server on 127.0.0.1 (AppSettings.serverUrl) and the Firebase Database and
 * Storage replacements (system properties firebase.database.file and firebase.storage.dir).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * Keyed by the request path from "o/" onward, because the handler drops everything before
     * "/o/"; for example a GET to "/a/o/config/version0.json" looks up "o/config/version0.json". A
     * path without "/o/" is looked up whole.
     */
    final Map<String, byte[]> files = new HashMap<>();
    /**
     * Synchronized because the handler adds bodies on the server's thread while the test thread
     * filters them.
     */
    final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    HttpServer server;
    Path rtdb;
    Path storage;
    App app;
    /**
     * Slot 0 counts subject updates, slot 1 picture updates, slot 2 chosen changes.
     */
    final int[] calls = new int[3];
    final CloudSync.SyncListener listener = new CloudSync.SyncListener() {
        public void onSubjectsUpdated() { calls[0]++; }
        public void onPicsUpdated() { calls[1]++; }
        public void onChosenChanged() { calls[2]++; }
    };

    @Before
    public void setUp() throws Exception {
        app = App.Companion.instance();
        Database db = app.getDaoSession().getDatabase();
        // The asset copy runs inside one transaction; setTransactionSuccessful before
        // endTransaction makes it commit instead of rolling back.
        db.beginTransaction();
        BitmapSaver.INSTANCE.copyDatabase(app, "draw.ai", db);
        db.setTransactionSuccessful();
        db.endTransaction();
        rtdb = Files.createTempFile("rtdb", ".json");
        storage = Files.createTempDirectory("storage");
        // Each test gets new temp paths, so remote state one test writes is not seen by the next.
        System.setProperty("firebase.database.file", rtdb.toString());
        System.setProperty("firebase.storage.dir", storage.toString());
        // Port 0 makes the OS pick a free port, which is read back when serverUrl is built below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = new byte[0];
            if (ex.getRequestMethod().equals("POST")) {
                // ISO-8859-1 maps each byte to one char, so multipart bodies, binary parts
                // included, decode without loss. The path comes first, before a newline, so tests
                // can pick a request with startsWith.
                posts.add(path + "\n" + new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
            } else {
                // indexOf returns -1 when "/o/" is absent, so substring(0) keeps the whole path;
                // "/perfect_draw/count.json" is matched that way.
                body = files.get(path.substring(path.indexOf("/o/") + 1));
            }
            // An unknown key gets 404 with no body. A POST or empty body gets 200 with length -1,
            // which HttpExchange treats as no response body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        AppSettings.INSTANCE.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls up to 200 times 25 ms, about 5 s, idling the main looper each round so callbacks
     * posted there run. The last idle and check let a condition met by the final posted task still
     * pass; a timeout fails the test.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    void serve(String key, String text) {
        files.put(key, text.getBytes());
    }

    @Test
    public void versionFileIsApplied() throws Exception {
        // Remote config says version 2 while the "version" preference starts at 0, so the sync has
        // a newer version to fetch.
        Files.write(rtdb, "{\"config\":{\"version\":2,\"language\":0}}".getBytes());
        // The payload adds pictures 20 and 601 and subject 6, whose pics list links picture 601 to
        // it.
        serve("o/config/version0.json", "{\"version\":2,\"pics\":{\"20\":{\"content\":\"c\",\"type\":1},\"601\":{\"content\":\"c\"}},"
                + "\"picsRange\":[20,20],\"subjects\":{\"6\":{\"path\":\"space.png\",\"count\":1,\"pics\":[601]}},"
                + "\"subjectsRange\":[6,6],\"chosen\":[1]}");
        // The cover is served as a real bundled PNG's bytes so the cover download can write a
        // readable file.
        files.put("o/cover_res/space.png", Files.readAllBytes(new File("src/main/assets/cover/shapes.png").toPath()));
        CloudSync.INSTANCE.addListener(listener);
        waitFor(() -> PrefUtil.INSTANCE.getInt(app, "version", 0) == 2);
        PictureRepository pictures = new PictureRepository();
        assertTrue(pictures.existsByNum(20));
        assertTrue(pictures.existsByNum(601));
        // The version file must fire each listener callback exactly once.
        assertArrayEquals(new int[]{1, 1, 1}, calls);
        SubjectRepository subjects = new SubjectRepository();
        long subId = subjects.findIdByNum(6);
        assertEquals(1, pictures.getPicturesBySubId(subId).size());
        // The cover file arrives after the version is applied, so it is polled for separately.
        waitFor(() -> new File(subjects.load(subId).getCoverPath()).exists());
    }

    @Test
    public void trainingUploadAndSkipReachServer() throws Exception {
        TrainingRepository repository = new TrainingRepository();
        Training shown = new Training();
        shown.setName("cat");
        shown.complete();
        shown.setPoints(SerializationUtil.intsToBytes(new int[]{-1, 0, 5, 10, 10, 0, 20, 20, 1}));
        repository.saveTraining(shown);
        Training skipped = new Training();
        skipped.setName("fish");
        skipped.setSkipped(true);
        repository.saveTraining(skipped);
        // Both jobs run at once; the wait below needs the upload flag set and the skip-pending
        // flag cleared.
        CloudSync.INSTANCE.scheduleUpload(shown.getId());
        CloudSync.INSTANCE.scheduleSkipReport(skipped.getId());
        waitFor(() -> repository.findTrainingById(shown.getId()).isUploaded()
                && !repository.findTrainingById(skipped.getId()).isSkipPending());
        // The first POST whose path begins with /draw; multipart fields are matched with their
        // CRLF headers and blank line.
        String draw = posts.stream().filter(p -> p.startsWith("/draw")).findFirst().get();
        assertTrue(draw.contains("name=\"target\"\r\nContent-Type: text/plain\r\n\r\ncat"));
        assertTrue(draw.contains("name=\"count\"\r\nContent-Type: text/plain\r\n\r\n1"));
        // The skip report must carry the skipped word as a whole part value between CRLFs.
        assertTrue(posts.stream().anyMatch(p -> p.startsWith("/skip") && p.contains("\r\n\r\nfish\r\n")));
    }

    /** Perfect-draw entries seeded as SplashActivity seeds them, then the remote version adds new ones and counts. */
    @Test
    public void perfectDrawConfigAndCountsArrive() throws Exception {
        // pdVersion starts at 1 and the remote perfect_draw version2 is 3, so the check sees a
        // newer version.
        TrainAiRepository repository = seedTrainAi();
        Files.write(rtdb, "{\"perfect_draw\":{\"version2\":3}}".getBytes());
        // Key 1 repeats an entry already seeded, and the frequency check below asserts it is still
        // stored only once; key 400 is new.
        serve("o/perfect_draw/config/perfect_draw.json", "{\"1\":\"dup\",\"400\":\"<svg/>\"}");
        serve("o/perfect_draw/config/times.json", "{\"400\":50}");
        // No "/o/" in this key, so the handler matches it by the full request path.
        serve("/perfect_draw/count.json", "[3,5,7]");
        FirebaseSync.INSTANCE.checkRemoteVersion();
        FirebaseSync.INSTANCE.fetchCountAsync();
        waitFor(() -> PrefUtil.INSTANCE.getInt(app, "pdVersion", 1) == 3);
        assertTrue(repository.listAllTrainAiNumbers().contains(400));
        assertEquals(1, Collections.frequency(repository.listAllTrainAiNumbers(), 1));
        assertEquals(Integer.valueOf(50), AppSettings.INSTANCE.getTrainAiTimeLimits().get(400));
        // The order comes from fetchCountAsync, which finishes on its own, so it gets its own
        // wait.
        waitFor(() -> AppSettings.INSTANCE.getTrainAiOrder().length == 3);
        assertArrayEquals(new int[]{3, 5, 7}, AppSettings.INSTANCE.getTrainAiOrder());
    }

    @Test
    public void draftUploadIsStoredAndCounted() throws Exception {
        TrainAi ai = seedTrainAi().listActiveTrainAi().get(0);
        File image = new File(app.getFilesDir(), "draft.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        ai.setImagePath(image.getAbsolutePath());
        ai.setStrokeData(new byte[]{0, 0, 0, 1});
        new TrainAiRepository().updateTrainAi(ai);
        FirebaseSync.INSTANCE.uploadDraft(ai.getId());
        // Whitespace is stripped so the check holds whatever the JSON layout; the count for this
        // entry's number must reach 1.
        waitFor(() -> new String(readAll(rtdb)).replaceAll("\\s", "").contains("\"count\":{\"" + ai.getNum() + "\":1}"));
        // Files.walk is closed by try-with-resources; exactly two regular files must land in
        // storage.
        try (Stream<Path> stored = Files.walk(storage)) {
            assertEquals(2, stored.filter(Files::isRegularFile).count());
        }
    }

    @Test
    public void unreachableServerLeavesDataUnchanged() throws Exception {
        // With the server stopped before any work, every request fails to connect.
        server.stop(0);
        Files.write(rtdb, "{\"config\":{\"version\":2,\"language\":0}}".getBytes());
        Training training = new Training();
        training.setName("cat");
        training.setPoints(SerializationUtil.intsToBytes(new int[]{-1, 0, 5, 10, 10, 0}));
        new TrainingRepository().saveTraining(training);
        CloudSync.INSTANCE.addListener(listener);
        CloudSync.INSTANCE.scheduleUpload(training.getId());
        // There is no condition to wait for, so the looper is idled for a fixed 40 times 25 ms,
        // about 1 s.
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
        // The "version" preference stays at 0 even though the remote config says 2.
        assertEquals(0, PrefUtil.INSTANCE.getInt(app, "version", 0));
        assertFalse(new PictureRepository().existsByNum(20));
        assertFalse(new TrainingRepository().findTrainingById(training.getId()).isUploaded());
    }

    /**
     * One entry per asset key: num from the key, where parseInt throws on a non-numeric key, state
     * 32 and the key's string as content.
     */
    TrainAiRepository seedTrainAi() {
        TrainAiRepository repository = new TrainAiRepository();
        JSONObject json = JsonReader.INSTANCE.readAsset(app, "perfect_draw.json");
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            TrainAi ai = new TrainAi();
            ai.setNum(Integer.parseInt(key));
            ai.setState(32);
            ai.setContent(json.optString(key));
            repository.saveTrainAi(ai);
        }
        return repository;
    }

    static byte[] readAll(Path p) {
        // Any read failure yields an empty array, so waitFor keeps polling instead of throwing.
        try { return Files.readAllBytes(p); } catch (Exception e) { return new byte[0]; }
    }
}

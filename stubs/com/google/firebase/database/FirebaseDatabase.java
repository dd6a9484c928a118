// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no registry here
// serves. The database is a JSON tree in a file on this machine, named by the system property
// "firebase.database.file" (default: <java.io.tmpdir>/firebase-database.json).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    File file() {
        String path = System.getProperty("firebase.database.file");
        return path != null ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "firebase-database.json");
    }

    void post(Runnable r) {
        mainHandler.post(r);
    }

    /** The whole tree as maps, lists and values; an empty map when the file does not exist. */
    synchronized Map<String, Object> readTree() throws Exception {
        File f = file();
        if (!f.exists()) return new LinkedHashMap<>();
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new LinkedHashMap<>();
        @SuppressWarnings("unchecked")
        Map<String, Object> tree = (Map<String, Object>) toJava(new JSONObject(text));
        return tree;
    }

    synchronized void writeTree(Map<String, Object> tree) throws Exception {
        File f = file();
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        Files.write(f.toPath(), new JSONObject(tree).toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /** JSON to the types the Firebase client gives back: whole numbers as Long, others as Double. */
    static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject o = (JSONObject) json;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, toJava(o.opt(k)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray a = (JSONArray) json;
            for (int i = 0; i < a.length(); i++) list.add(toJava(a.opt(i)));
            return list;
        }
        if (json instanceof Number) {
            Number n = (Number) json;
            double d = n.doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) return n.longValue();
            return d;
        }
        if (json == JSONObject.NULL) return null;
        return json;
    }
}

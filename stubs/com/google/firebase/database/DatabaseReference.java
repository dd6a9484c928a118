// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the local JSON tree of
// FirebaseDatabase. Listeners are called on the main thread, as the Firebase client does.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = trim(path);
    }

    private static String trim(String p) {
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + trim(child));
    }

    private String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Reads the value at this path once and reports it. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        // The value is read from the file on the calling thread, with no cache or server; only the
        // callback is posted to the main thread.
        Object value;
        try {
            value = read();
        } catch (Exception e) {
            DatabaseError error = new DatabaseError(String.valueOf(e.getMessage()));
            database.post(() -> listener.onCancelled(error));
            return;
        }
        DataSnapshot snapshot = new DataSnapshot(key(), value);
        database.post(() -> listener.onDataChange(snapshot));
    }

    private Object read() throws Exception {
        Object value = database.readTree();
        for (String part : path.isEmpty() ? new String[0] : path.split("/")) {
            value = child(value, part);
        }
        return value;
    }

    /** Runs the handler on the value at this path and writes its result, both under one lock. */
    public void runTransaction(Transaction.Handler handler) {
        MutableData data;
        boolean committed;
        try {
            // The handler runs once on the calling thread; the Firebase client may run it several
            // times, first on a cached or null value.
            synchronized (database) {
                data = new MutableData(read());
                committed = handler.doTransaction(data).success;
                if (committed) setValue(data.getValue());
            }
        } catch (Exception e) {
            DatabaseError error = new DatabaseError(String.valueOf(e.getMessage()));
            database.post(() -> handler.onComplete(error, false, null));
            return;
        }
        DataSnapshot snapshot = new DataSnapshot(key(), data.getValue());
        database.post(() -> handler.onComplete(null, committed, snapshot));
    }

    static Object child(Object value, String key) {
        if (value instanceof Map) return ((Map<?, ?>) value).get(key);
        if (value instanceof List) {
            try {
                int i = Integer.parseInt(key);
                List<?> list = (List<?>) value;
                return i >= 0 && i < list.size() ? list.get(i) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Writes the value at this path, creating the parents; null removes it. */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        synchronized (database) {
            try {
                Map<String, Object> tree = database.readTree();
                if (path.isEmpty()) {
                    database.writeTree(value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>());
                    return;
                }
                String[] parts = path.split("/");
                Map<String, Object> node = tree;
                for (int i = 0; i < parts.length - 1; i++) {
                    Object next = node.get(parts[i]);
                    if (!(next instanceof Map)) {
                        next = new LinkedHashMap<String, Object>();
                        node.put(parts[i], next);
                    }
                    node = (Map<String, Object>) next;
                }
                // Removing a last child leaves an empty parent map in the file, where Firebase
                // keeps no empty nodes.
                if (value == null) node.remove(parts[parts.length - 1]);
                else node.put(parts[parts.length - 1], value);
                database.writeTree(tree);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

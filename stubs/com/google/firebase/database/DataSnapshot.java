// Stand-in for Firebase Realtime Database's DataSnapshot: a value read from the local JSON tree.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** Long, Double, Boolean, String, Map, List or null. */
    public Object getValue() {
        return value;
    }

    public DataSnapshot child(String path) {
        Object v = value;
        String last = key;
        for (String part : path.split("/")) {
            v = DatabaseReference.child(v, part);
            last = part;
        }
        return new DataSnapshot(last, v);
    }
}

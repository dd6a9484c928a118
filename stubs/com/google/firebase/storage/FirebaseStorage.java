// Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no registry here serves.
// The bucket is a folder on this machine, named by the system property "firebase.storage.dir"
// (default: <java.io.tmpdir>/firebase-storage).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(this, path);
    }

    File root() {
        String dir = System.getProperty("firebase.storage.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    }
}

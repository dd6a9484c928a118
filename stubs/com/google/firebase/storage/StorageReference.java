// Stand-in for Firebase Storage's StorageReference: a file path inside the local bucket folder.
package com.google.firebase.storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike Firebase, which uploads in the background and returns a running task, both put methods
 * here copy the whole stream to disk on the calling thread before returning.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String child) {
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public UploadTask putStream(InputStream stream) {
        return upload(stream);
    }

    public UploadTask putBytes(byte[] bytes) {
        return upload(new ByteArrayInputStream(bytes));
    }

    /** Writes the data to <bucket folder>/<path> at once; the task reports the outcome to its listeners. */
    private UploadTask upload(InputStream in) {
        File file = new File(storage.root(), path);
        long written = 0;
        try (InputStream input = in) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new java.io.IOException("cannot create " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                }
            }
        } catch (Exception e) {
            return new UploadTask(null, e);
        }
        return new UploadTask(new UploadTask.TaskSnapshot(written), null);
    }
}

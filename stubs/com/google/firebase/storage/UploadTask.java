// Stand-in for Firebase Storage's UploadTask: the finished outcome of a write into the local bucket
// folder. Listeners are called on the main thread, also when added after the outcome is known.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class UploadTask {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final TaskSnapshot snapshot;
    private final Exception error;

    UploadTask(TaskSnapshot snapshot, Exception error) {
        this.snapshot = snapshot;
        this.error = error;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        if (error == null) MAIN.post(() -> listener.onSuccess(snapshot));
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        if (error != null) MAIN.post(() -> listener.onFailure(error));
        return this;
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }
    }
}

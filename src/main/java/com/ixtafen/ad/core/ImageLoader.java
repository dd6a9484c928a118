/*
 * One shared loader: load tags the view with the path, decodes the file on a background thread,
 * caches the bitmap by path and posts it to the main thread.
 */
package com.ixtafen.ad.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixtafen.lib.core.support.AsyncRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes image files off the main thread into ImageViews, keeping the decoded bitmaps until clear().
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    /**
     * Keyed by file path and guarded by the instance lock; grows until clear() is called.
     */
    private final Map<String, Bitmap> cache = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        cache.clear();
    }

    public void load(ImageView target, String path) {
        if (path == null) return;
        // The tag marks which image the view wants now and is checked again before the bitmap is
        // set.
        target.setTag(path);
        AsyncRunner.run(() -> {
            Bitmap bitmap;
            synchronized (this) {
                bitmap = cache.get(path);
            }
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(path);
                // A missing or undecodable file leaves the view unchanged and caches nothing.
                if (bitmap == null) return;
                synchronized (this) {
                    cache.put(path, bitmap);
                }
            }
            Bitmap shown = bitmap;
            main.post(() -> {
                // the view may have been rebound to another image meanwhile
                if (path.equals(target.getTag())) target.setImageBitmap(shown);
            });
        });
    }
}

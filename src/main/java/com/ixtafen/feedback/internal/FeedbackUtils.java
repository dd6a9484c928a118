/*
 * Helpers for the feedback screens. Picked images are decoded, saved as PNG under a
 * feedback_images folder of the app cache and read back by name, and an access-ordered map keeps a
 * bounded set of decoded bitmaps in memory. getImageFile creates the folder only when asked, so
 * writers pass true and readers false. The rest resolve display text for label keys, hash bytes,
 * hide the soft keyboard and read a theme colour.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FeedbackUtils {

    static File getImageDir(Context ctx) {
        return new File(ctx.getCacheDir(), "feedback_images");
    }

    static File getImageFile(Context ctx, String name, boolean create) {
        File dir = getImageDir(ctx);
        // Only writers need the folder; mkdirs on an existing folder returns false, which is
        // ignored.
        if (create) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    /** Keeps the most recently used bitmaps, at most maxSize. */
    static Map<String, Bitmap> newCache(int maxSize) {
        // The true flag orders entries by access, so a get moves a bitmap to the newest end; with
        // maxSize 2, putting a and b, reading a, then putting c evicts b.
        return Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(maxSize, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                return size() > maxSize;
            }
        });
    }

    /** The saved image of that name, or null when there is none. */
    static Bitmap loadBitmap(Context ctx, String name) throws IOException {
        File file = getImageFile(ctx, name, false);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // The file exists but holds no decodable image, unlike the missing case, which returns
        // null.
        if (bitmap == null) {
            throw new IOException("Cannot decode " + file);
        }
        return bitmap;
    }

    /** Decodes the picked image and saves it as PNG into file. */
    static Bitmap copyImage(Context ctx, Uri uri, File file) throws IOException {
        Bitmap bitmap;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // A provider can return no stream; then nothing is decoded and file is not written.
            if (in == null) {
                return null;
            }
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /** MD5 of the bytes as lower-case hex. */
    static String hashHex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // %02x renders a negative byte as its unsigned value, so -1 gives ff and each byte
                // is exactly two digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Labels are "key=text" entries; a key without a label is shown as it is. */
    static CharSequence getLabel(List<String> labels, String key) {
        if (labels != null) {
            for (String label : labels) {
                // The first entry whose key matches exactly wins: for key bug, "bug=Report"
                // matches but "bugs=X" does not, because the separator is part of the test.
                if (label.startsWith(key + "=")) {
                    return label.substring(key.length() + 1);
                }
            }
        }
        return key;
    }

    static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    static int resolveColor(Context ctx, int attr, int defaultColor) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{attr});
        try {
            // The colour is read before the finally block recycles the array, which must not be
            // used afterwards.
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}

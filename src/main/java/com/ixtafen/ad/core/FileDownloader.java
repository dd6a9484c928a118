package com.ixtafen.ad.core;

import androidx.annotation.NonNull;

import com.ixtafen.lib.core.support.AsyncRunner;
import com.ixtafen.util.HttpUtil;

import java.io.File;

/**
 * Downloads card media into the card cache folder, one file per URL; a file already there is
 * reported done at once. Results arrive on a background thread.
 */
public class FileDownloader {
    private static File directory;
    private volatile boolean stopped = false;

    public FileDownloader() {
    }

    /** Set by IxtafenAdCard.init. */
    public static void setDirectory(File dir) {
        directory = dir;
    }

    /** Where the media of this URL is (or will be) kept, or null without a cache folder. */
    public static File fileFor(String url) {
        if (directory == null || url == null || url.isEmpty()) return null;
        return new File(directory, Integer.toHexString(url.hashCode()) + "_" + new File(url).getName().replaceAll("[^A-Za-z0-9._-]", ""));
    }

    public void stop() {
        stopped = true;
    }

    public void download(String url, @NonNull Callback callback) {
        File target = fileFor(url);
        Request request = new Request(url, target == null ? null : target.getAbsolutePath());
        if (target == null) {
            callback.onResult(request, new Result(-1));
            return;
        }
        AsyncRunner.run(() -> {
            if (stopped) return;
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            boolean ok = target.exists() || HttpUtil.downloadFile(url, target, null, 10000, null);
            if (!stopped) callback.onResult(request, new Result(ok ? 2 : -1));
        });
    }

    public interface Callback {
        void onResult(@NonNull Request request, @NonNull Result result);
    }

    public static class Request {
        public final String url;
        public final String filePath;

        Request(String url, String filePath) {
            this.url = url;
            this.filePath = filePath;
        }
    }

    /** code: 2 done, -1 failed. */
    public static class Result {
        public final int code;

        Result(int code) {
            this.code = code;
        }
    }
}

package com.ixtafen.ad.card.model;

import androidx.annotation.Nullable;

import com.ixtafen.ad.core.FileDownloader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * One house ad card: type 0 a video card, 1 an image card.
 */
public class CardData {
    private final int type;
    private final String title;
    private final String content;
    public String buttonText;
    public String videoUrl;
    public String imageUrl;
    /** Where the "Go" button leads. */
    public String url;
    /** Where the shown media came from: vid_online, vid_local, img_online or img_local. */
    public String source;
    public boolean autoPlay;

    public CardData(int type, String title, String content) {
        this.type = type;
        this.title = title;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /** The downloaded media of this card, or null while it is not on this device. */
    @Nullable
    public LocalFile getLocalFile() {
        File file = FileDownloader.fileFor(type == 0 ? videoUrl : imageUrl);
        if (file == null || !file.isFile()) return null;
        try {
            return new LocalFile(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** An open media file, read whole (offset 0, its length). */
    public static class LocalFile {
        public final String filePath;
        public final FileDescriptor fileDescriptor;
        public final long offset;
        public final long length;
        private final FileInputStream stream;

        LocalFile(File file) throws IOException {
            stream = new FileInputStream(file);
            filePath = file.getAbsolutePath();
            fileDescriptor = stream.getFD();
            offset = 0;
            length = file.length();
        }

        /** Marks the file as recently used, so cache clean-ups keep it. */
        public void markUsed() {
            new File(filePath).setLastModified(System.currentTimeMillis());
        }
    }
}

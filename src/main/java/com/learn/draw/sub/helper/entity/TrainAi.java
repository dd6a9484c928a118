/*
 * Holds one perfect-draw row as plain fields, with several getter names that map onto the same
 * field, so number, content, thum and imageBytes each have two or three accessors. The state flags
 * live in one int and change only through the private set helper, which every flag method shares.
 * Calling setState directly replaces all bits at once.
 */
package com.learn.draw.sub.helper.entity;

import android.os.Build;

/**
 * A perfect-draw model (table t_train_ai): the SVG to trace, keyed by number. state bits: 1 drawn,
 * 2 upload started, 4 the strokes could not be recorded, 8 hidden, 32 seeded.
 */
public class TrainAi {
    /**
     * Boxed so that a row not yet inserted can carry null; getIndex turns that null into 0.
     */
    private Long id;
    private int number;
    /**
     * Bit flags: getActive reads bit 1, which markFinished sets, while isFinished and isUploading
     * both read bit 2, the bit setUploading writes.
     */
    private int state;
    private String content;
    private int score;
    private String thum;
    private String imagePath;
    private String uploadPath;
    /**
     * Read and written both as image bytes and as stroke data; the getters hand out this same
     * array, not a copy.
     */
    private byte[] imageBytes;
    private long finishTime;

    public TrainAi() {
    }

    public TrainAi(Long id, int number, int state, String content, int score, String thum, String imagePath,
                   String uploadPath, byte[] imageBytes, long finishTime) {
        this.id = id;
        this.number = number;
        this.state = state;
        this.content = content;
        this.score = score;
        this.thum = thum;
        this.imagePath = imagePath;
        this.uploadPath = uploadPath;
        this.imageBytes = imageBytes;
        this.finishTime = finishTime;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }
    public int getNum() { return number; }
    public void setNum(int num) { this.number = num; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getDrawPath() { return content; }
    public void setDrawPath(String drawPath) { this.content = drawPath; }
    public String getSrc() { return content; }
    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
    public String getThum() { return thum; }
    public void setThum(String thum) { this.thum = thum; }
    public String getThumbnailPath() { return thum; }
    public void setThumbnailPath(String path) { this.thum = path; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getUploadPath() { return uploadPath; }
    public void setUploadPath(String uploadPath) { this.uploadPath = uploadPath; }
    public byte[] getImageBytes() { return imageBytes; }
    public void setImageBytes(byte[] imageBytes) { this.imageBytes = imageBytes; }
    public byte[] getStrokeData() { return imageBytes; }
    public void setStrokeData(byte[] data) { this.imageBytes = data; }
    public long getFinishTime() { return finishTime; }
    public void setFinishTime(long finishTime) { this.finishTime = finishTime; }
    /** The score again, which the result screen counts up to. */
    public int getElapsedTime() { return score; }

    /**
     * Sets or clears the given bits without touching the others; for example state 5 with set(4,
     * false) gives 5 & ~4 = 1, and set(2, true) on 1 gives 3.
     */
    private void set(int bit, boolean on) { state = on ? state | bit : state & ~bit; }

    public boolean getActive() { return (state & 1) != 0; }
    public void markFinished() { set(1, true); }
    public boolean isFinished() { return (state & 2) != 0; }
    public boolean isUploading() { return isFinished(); }
    public void setUploading(boolean uploading) { set(2, uploading); }
    public boolean getHasError() { return (state & 4) != 0; }
    public void setHasError(boolean error) { set(4, error); }

    /** Upload names: the device model and this row's id keep uploads of one device apart. */
    public String getModuleName() { return Build.MODEL; }
    /**
     * Unboxes the id, giving 0 for a row that has no id yet.
     */
    public long getIndex() { return id == null ? 0 : id; }
}

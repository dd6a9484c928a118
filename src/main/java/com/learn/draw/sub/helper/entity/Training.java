/*
 * Holds one word-to-draw row, exposing name, state and content under several getter names each.
 * Its flag methods all edit the state int through the private set helper, so each call changes
 * only its own bits.
 */
package com.learn.draw.sub.helper.entity;

/**
 * A word to draw (table t_training). state bits: 1 done, 2 its strokes could not be recorded,
 * 4 uploaded, 8 skipped (left out of the lists), 16 skip not yet reported.
 */
public class Training {
    private Long id;
    private String name;
    private int state;
    private String imagePath;
    private String thumbPath;
    /**
     * Shared by setContent and setPoints; the array is stored as given.
     */
    private byte[] content;

    public Training() {
    }

    public Training(Long id, String name, int state, String imagePath, String thumbPath, byte[] content) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.imagePath = imagePath;
        this.thumbPath = thumbPath;
        this.content = content;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getKey() { return name; }
    public String getTitleKey() { return name; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getStatus() { return state; }
    public void setStatus(int status) { this.state = status; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getThumbPath() { return thumbPath; }
    public void setThumbPath(String thumbPath) { this.thumbPath = thumbPath; }
    public String getThumb() { return thumbPath; }
    public byte[] getContent() { return content; }
    public void setContent(byte[] content) { this.content = content; }
    public void setPoints(byte[] points) { this.content = points; }

    /**
     * ORs the bits in or masks them out; with a mask of several bits, all of them change together.
     */
    private void set(int bit, boolean on) { state = on ? state | bit : state & ~bit; }

    public void complete() { set(1, true); }
    /** Done, with its image saved. */
    public boolean isImage() { return (state & 1) != 0 && imagePath != null; }
    public void setFailed(boolean failed) { set(2, failed); }
    public boolean isUploaded() { return (state & 4) != 0; }
    public void setUploaded(boolean uploaded) { set(4, uploaded); }
    /**
     * Sets or clears bits 8 and 16 together: state 1 becomes 1 | 24 = 25. A later
     * setSkipPending(false) then gives 25 & ~16 = 9, which keeps the skipped bit and drops the
     * pending one.
     */
    public void setSkipped(boolean skipped) { set(8 | 16, skipped); }
    public boolean isSkipPending() { return (state & 16) != 0; }
    public void setSkipPending(boolean pending) { set(16, pending); }
}

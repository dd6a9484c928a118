package com.learn.draw.sub.helper.entity;

/**
 * A picture of the catalogue (table t_picture). state bits: 1 photo, 2 sticker, 4 colour, 8
 * collected, 16 lock seen, 32 pickable, 256 free, 512 unlocked by a reward, 1024 in a subject,
 * 2048 chosen, 4096 released to the daily list, 8192 new (not opened since its release).
 * unlockSticker holds one bit per sticker.
 */
public class Picture {
    private Long id;
    private int num;
    private String content;
    private Long subId;
    private int state;
    private String preView;
    private int visibleDate;
    private int unlockSticker;
    private int version;
    private Integer groupId;
    private int pendingCount;

    public Picture() {
    }

    public Picture(int num, String content, Long subId, int state, String preView, int visibleDate) {
        this(null, num, content, subId, state, preView, visibleDate, 0, 0, null, 0);
    }

    public Picture(Long id, int num, String content, Long subId, int state, String preView, int visibleDate,
                   int unlockSticker, int version, Integer groupId, int pendingCount) {
        this.id = id;
        this.num = num;
        this.content = content;
        this.subId = subId;
        this.state = state;
        this.preView = preView;
        this.visibleDate = visibleDate;
        this.unlockSticker = unlockSticker;
        this.version = version;
        this.groupId = groupId;
        this.pendingCount = pendingCount;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public int getNum() { return num; }
    public void setNum(int num) { this.num = num; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public Long getSubId() { return subId; }
    public void setSubId(Long subId) { this.subId = subId; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public String getPreView() { return preView; }
    public void setPreView(String preView) { this.preView = preView; }
    public int getVisibleDate() { return visibleDate; }
    public void setVisibleDate(int visibleDate) { this.visibleDate = visibleDate; }
    public int getUnlockSticker() { return unlockSticker; }
    public void setUnlockSticker(int unlockSticker) { this.unlockSticker = unlockSticker; }
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public Integer getGroupId() { return groupId; }
    public void setGroupId(Integer groupId) { this.groupId = groupId; }
    public int getPendingCount() { return pendingCount; }
    public void setPendingCount(int pendingCount) { this.pendingCount = pendingCount; }

    /** The image shown for the picture: its rendered preview or the thumbnail of its work. */
    public String getThumbnail() { return preView; }
    public void setThumbnail(String path) { preView = path; }
    public String getWorkPath() { return preView; }
    public void setWorkPath(String path) { preView = path; }

    /** File stem of svg/svg_<name>.png, which PictureLoadTask writes by num. */
    public String getName() { return String.valueOf(num); }
    public String getSvgName() { return getName(); }

    private boolean has(int bit) { return (state & bit) != 0; }
    private void set(int bit, boolean on) { state = on ? state | bit : state & ~bit; }

    public boolean isPhotoType() { return has(1); }
    public boolean isStickerType() { return has(2); }
    public boolean isColorType() { return !has(1) && !has(2); }

    public boolean isCollected() { return has(8); }
    public void setCollected(boolean collected) { set(8, collected); }

    public boolean isFree() { return has(256); }
    public boolean isPurchased() { return isFree(); }
    public boolean isUnlocked() { return has(512); }
    public boolean isRewardUnlocked() { return isUnlocked(); }
    public void unlock() { set(512, true); }

    public boolean isUnlocked(int stickerId) { return (unlockSticker & (1 << stickerId)) != 0; }
    public void unlock(int stickerId) { unlockSticker |= 1 << stickerId; }

    /** The lock of the picture was shown once (the coin is drawn selected). */
    public boolean isLockShown() { return has(16); }
    public void markCoinShown() { set(16, true); }
    public void markLockedShown() { set(16, true); }
    public void markViewed() { set(16, true); }
    public void markLocked() { set(16, true); }

    public boolean isStamped() { return has(4096); }
    public boolean isNew() { return has(8192); }
    /** Opened since its release, so it may be released again as a new one. */
    public boolean isReady() { return !has(8192); }
    /** Releases the picture to the daily list as a new one. */
    public void reset() { state |= 4096 | 8192; }
    /** Marks the picture opened. */
    public void resetState() { set(8192, false); }
    /** Drops the image of an earlier work, so the picture shows its line art again. */
    public void clearStrokes() { preView = null; }
}

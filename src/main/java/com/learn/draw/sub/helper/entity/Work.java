package com.learn.draw.sub.helper.entity;

import com.learn.draw.sub.data.Action;
import com.learn.draw.sub.data.ChartletData;

import java.util.ArrayList;

/**
 * A saved drawing (table t_work): the picture it belongs to, its four image files (fill layer,
 * line layer, thumbnail, preview), the recorded actions and stickers, the dark/light style
 * (state bit 1) and the line being drawn (curLinePos, -1 once the work is in colouring mode).
 */
public class Work {
    private Long id;
    private Long picId;
    private long updateTime;
    private String thumbnail;
    private String preview;
    private String firstImage;
    private String secondImage;
    private ArrayList<Action> actions = new ArrayList<>();
    private ArrayList<ChartletData> chartlets = new ArrayList<>();
    private int state;
    private int curLinePos = -1;

    public Work() {
    }

    public Work(Long id, Long picId, long updateTime, String thumbnail, String preview, String firstImage,
                String secondImage, ArrayList<Action> actions, ArrayList<ChartletData> chartlets, int state,
                int curLinePos) {
        this.id = id;
        this.picId = picId;
        this.updateTime = updateTime;
        this.thumbnail = thumbnail;
        this.preview = preview;
        this.firstImage = firstImage;
        this.secondImage = secondImage;
        if (actions != null) this.actions = actions;
        if (chartlets != null) this.chartlets = chartlets;
        this.state = state;
        this.curLinePos = curLinePos;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getPicId() { return picId; }
    public void setPicId(Long picId) { this.picId = picId; }
    public Long getPictureId() { return picId; }
    public void setPictureId(Long picId) { this.picId = picId; }
    public long getUpdateTime() { return updateTime; }
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public String getPreview() { return preview; }
    public void setPreview(String preview) { this.preview = preview; }
    public String getPrePath() { return preview; }
    public String getFirstImage() { return firstImage; }
    public void setFirstImage(String firstImage) { this.firstImage = firstImage; }
    public String getColoringPath() { return firstImage; }
    public String getFillPath() { return firstImage; }
    public String getColorPath() { return firstImage; }
    public String getSecondImage() { return secondImage; }
    public void setSecondImage(String secondImage) { this.secondImage = secondImage; }
    public String getLinePath() { return secondImage; }
    /** The line layer, which bounds the fill areas. */
    public String getAreaPath() { return secondImage; }
    /** The finished image that fades in at the end of a replay. */
    public String getBackgroundPath() { return preview; }
    public ArrayList<Action> getActions() { return actions; }
    public void setData(ArrayList<Action> actions) { this.actions = actions; }
    public ArrayList<ChartletData> getChartlets() { return chartlets; }
    public void setChartletData(ArrayList<ChartletData> chartlets) { this.chartlets = chartlets; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getCurLinePos() { return curLinePos; }

    public boolean isDark() { return (state & 1) != 0; }
    public boolean isBlackBackground() { return isDark(); }
    public void setDarkStyle() { state |= 1; }
    public void setLightStyle() { state &= ~1; }

    public boolean isColoringMode() { return curLinePos < 0; }
    public boolean isColoring() { return isColoringMode(); }
    public void setLineMode(int pos) { curLinePos = pos; }
    public void clearLineMode() { curLinePos = -1; }

    /** Drawn over a picture of the catalogue, whose SVG gives the lines. */
    public boolean isPictureBased() { return picId != null && picId > 0; }
    public boolean isSvg() { return isPictureBased(); }
    /** Something was drawn, so there is something to replay and share. */
    public boolean isShareable() { return actions != null && !actions.isEmpty(); }
    /** Files are named by the time of the first save. */
    public String getName() { return String.valueOf(updateTime); }

    public String getFilePath() { return firstImage; }
    public String getDataPath() { return secondImage; }
    public String getLastPath() { return thumbnail; }
    public String getJsonPath() { return preview; }
}

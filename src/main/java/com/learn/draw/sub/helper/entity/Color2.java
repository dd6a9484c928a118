/*
 * Plain holder for one stored palette colour: a nullable row id, the colour value and the palette
 * type, set through the three-argument constructor or the setters.
 */
package com.learn.draw.sub.helper.entity;

/**
 * One palette colour (table t_color); colorType tells the palettes apart.
 */
public class Color2 {
    private Long id;
    private int color;
    private int colorType;

    public Color2() {
    }

    public Color2(Long id, int color, int colorType) {
        this.id = id;
        this.color = color;
        this.colorType = colorType;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getColorType() { return colorType; }
    public void setColorType(int colorType) { this.colorType = colorType; }
}

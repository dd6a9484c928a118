/*
 * Lists the drawing-screen pens. Each carries the fully qualified name of its brush class or a
 * plain name, a list type and up to four drawable ids. The fields are fixed at construction and
 * only read back through getters; fromName turns a stored constant name back into a pen.
 */
package com.learn.draw.sub.widget;

import com.learn.draw.sub.brush.CrayonBrush;
import com.learn.draw.sub.brush.EraserBrush;
import com.learn.draw.sub.brush.GestureLineBrush;
import com.learn.draw.sub.brush.GlowGestureLineBrush;
import com.learn.draw.sub.brush.GlowLine2Brush;
import com.learn.draw.sub.brush.GlowLineBrush;
import com.learn.draw.sub.brush.LineBrush;
import com.learn.draw.sub.brush.LineBrush2;
import com.learn.draw.sub.brush.MarkerBrush;
import com.learn.draw.sub.brush.PathSmoothBrush;
import com.learn.draw.sub.brush.PencilBrush;
import com.my.fast.scan.R;

/**
 * The pens of the drawing screen, named in the theme's pen arrays (linePens / coloringPens).
 * clsName is the brush class BrushFactory builds (Bucket and Wand are not brushes and carry plain
 * names); type 1 hides the bottom list, 2 shows the colors, 3 shows the stickers. The drawables are
 * PenView's layers: bottom, color (tinted with the pen color), colorful and top.
 */
public enum PenEnum {
    /**
     * The drawing pens differ only in brush class and bottom drawable, except that Marker,
     * GestureLine and GlowGestureLine also carry the top layer.
     */
    Pencil(PencilBrush.class.getName(), 2, R.drawable.pen_pencil_bottom, null, R.drawable.pen_color, R.drawable.pen_colorful),
    Line(LineBrush.class.getName(), 2, R.drawable.pen_line_bottom, null, R.drawable.pen_color, R.drawable.pen_colorful),
    Line2(LineBrush2.class.getName(), 2, R.drawable.pen_line2_bottom, null, R.drawable.pen_color, R.drawable.pen_colorful),
    Crayon(CrayonBrush.class.getName(), 2, R.drawable.pen_crayon_bottom, null, R.drawable.pen_color, R.drawable.pen_colorful),
    Marker(MarkerBrush.class.getName(), 2, R.drawable.pen_marker_bottom, R.drawable.pen_top, R.drawable.pen_color, R.drawable.pen_colorful),
    PathSmooth(PathSmoothBrush.class.getName(), 2, R.drawable.pen_path_smooth_bottom, null, R.drawable.pen_color, R.drawable.pen_colorful),
    GestureLine(GestureLineBrush.class.getName(), 2, R.drawable.pen_gesture_line_bottom, R.drawable.pen_top, R.drawable.pen_color, R.drawable.pen_colorful),
    GlowLine(GlowLineBrush.class.getName(), 2, R.drawable.pen_glow_line_bottom, null, R.drawable.pen_color, R.drawable.pen_colorful),
    GlowLine2(GlowLine2Brush.class.getName(), 2, R.drawable.pen_glow_line2_bottom, null, R.drawable.pen_color, R.drawable.pen_colorful),
    GlowGestureLine(GlowGestureLineBrush.class.getName(), 2, R.drawable.pen_glow_gesture_line_bottom, R.drawable.pen_top, R.drawable.pen_color, R.drawable.pen_colorful),
    /**
     * The eraser has type 1 and no colour or colourful layer; Wand, of type 3, keeps only the
     * colourful one.
     */
    Eraser(EraserBrush.class.getName(), 1, R.drawable.pen_eraser_bottom, null, null, null),
    Bucket("Bucket", 2, R.drawable.pen_bucket_bottom, null, R.drawable.pen_color, R.drawable.pen_colorful),
    Wand("Wand", 3, R.drawable.pen_wand_bottom, null, null, R.drawable.pen_colorful);

    /**
     * Built with Class.getName, so it is a fully qualified name, unlike the two plain names.
     */
    private final String clsName;
    private final int type;
    /**
     * Boxed so the optional layers can be null; every constant supplies a bottom drawable, so only
     * the other three are ever null.
     */
    private final Integer bottomResId;
    private final Integer topResId;
    private final Integer colorResId;
    private final Integer colorfulResId;

    PenEnum(String clsName, int type, Integer bottomResId, Integer topResId, Integer colorResId, Integer colorfulResId) {
        this.clsName = clsName;
        this.type = type;
        this.bottomResId = bottomResId;
        this.topResId = topResId;
        this.colorResId = colorResId;
        this.colorfulResId = colorfulResId;
    }

    public String getClsName() {
        return clsName;
    }

    public int getType() {
        return type;
    }

    public Integer getBottomResId() {
        return bottomResId;
    }

    public Integer getTopResId() {
        return topResId;
    }

    public Integer getColorResId() {
        return colorResId;
    }

    public Integer getColorfulResId() {
        return colorfulResId;
    }

    /** The pen of that constant name, or null for an unknown name. */
    public static PenEnum fromName(String name) {
        // A linear scan comparing exact, case-sensitive constant names. "Pencil" matches the first
        // constant, while "pencil" or a null name matches nothing and falls through to null.
        for (PenEnum pen : values()) {
            if (pen.name().equals(name)) return pen;
        }
        return null;
    }
}

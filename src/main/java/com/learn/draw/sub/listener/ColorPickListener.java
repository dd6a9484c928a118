/*
 * ColorPicker calls onColorChanged on each colour change and onEyedropper when the eyedropper is
 * tapped.
 */
package com.learn.draw.sub.listener;

public interface ColorPickListener {

    void onColorChanged(int color);

    void onEyedropper();
}

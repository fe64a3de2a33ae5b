package com.flask.colorpicker;

/**
 * Stand-in for the colour picker library's OnColorSelectedListener.
 */
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}

package com.flask.colorpicker;

/**
 * Stand-in for the colour picker library's ColorPickerView: only its wheel types. The stand-in's
 * dialog lists its colours instead of drawing a wheel.
 */
public class ColorPickerView {

    public enum WHEEL_TYPE {
        FLOWER,
        CIRCLE
    }
}

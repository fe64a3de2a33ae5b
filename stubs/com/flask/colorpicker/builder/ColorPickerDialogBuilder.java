/*
 * Shows, in this stub, a single-choice list of colour swatches instead of the library's colour
 * wheel: the initial colour, then density minus one evenly spaced full hues.
 */
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

/**
 * Stand-in for the colour picker library's dialog builder. The dialog lists `density` colours,
 * the initial one first and selected, then hues evenly round the colour wheel. A tap selects a
 * colour and tells the OnColorSelectedListener; the positive button hands the selected colour on.
 */
public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private int initialColor = Color.WHITE;
    private int density = 8;
    private OnColorSelectedListener onColorSelectedListener;
    private Integer[] colors;
    private int selectedColor;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int initialColor) {
        this.initialColor = initialColor;
        return this;
    }

    /**
     * The wheel type is ignored in this stub, unlike the library, which uses it to choose how the
     * wheel is drawn.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.onColorSelectedListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, final ColorPickerClickListener listener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, selectedColor, colors);
            }
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog build() {
        colors = new Integer[density];
        CharSequence[] labels = new CharSequence[density];
        colors[0] = initialColor;
        for (int i = 1; i < density; i++) {
            colors[i] = Color.HSVToColor(new float[]{360f * (i - 1) / (density - 1), 1f, 1f});
        }
        for (int i = 0; i < density; i++) {
            SpannableString label = new SpannableString("      " + String.format("#%08X", colors[i]));
            label.setSpan(new BackgroundColorSpan(colors[i]), 0, 6, 0);
            labels[i] = label;
        }
        selectedColor = initialColor;
        builder.setSingleChoiceItems(labels, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedColor = colors[which];
                if (onColorSelectedListener != null) {
                    onColorSelectedListener.onColorSelected(selectedColor);
                }
            }
        });
        return builder.create();
    }
}

/*
 * Converts between ColorStateList values and RGB components for the generic ValueAdapter, reading
 * only the list's default color.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListAdapter extends ValueAdapter<ColorStateList> {

    @Override
    protected ColorStateList createFromRgb(int r, int g, int b) {
        // No alpha is given here, so Color.rgb yields a fully opaque color.
        return ColorStateList.valueOf(Color.rgb(r,g,b));
    }

    @Override
    protected int[] toRgbaArray(ColorStateList value) {
        final int color = value.getDefaultColor();
        // Components come back in red, green, blue, alpha order.
        return new int[] {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
    }

    @Override
    public Class<ColorStateList> getValueClass() {
        return ColorStateList.class;
    }
}

/*
 * Wraps a fixed color int as a drawable component: each createDrawable call builds a new
 * ColorDrawable of that color and ignores the original component passed in, and applyStyle leaves
 * the bridge untouched.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class ColorComponent extends ComponentBase {
    private final int color;

    public ColorComponent(DrawableInfo info, int color) {
        super(info);
        this.color = color;
    }

    @Override
    public String getName() {
        return ColorDrawable.class.getSimpleName();
    }

    @Override
    public Drawable createDrawable(ComponentBase original) {
        return new ColorDrawable(color);
    }

    @Override
    public void applyStyle(DrawableBridge bridge) {
    }
}

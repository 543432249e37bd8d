/*
 * Component wrapping a BitmapDrawable. createDrawable hands out a fresh drawable from the bitmap's
 * constant state, or the wrapped instance itself when there is none. applyStyle passes the
 * drawable to the bridge for release.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapComponent extends ComponentBase {
    private final BitmapDrawable drawable;

    public BitmapComponent(DrawableInfo info, BitmapDrawable drawable) {
        super(info);
        this.drawable = drawable;
    }

    @Override
    public String getName() {
        return BitmapDrawable.class.getSimpleName();
    }

    @Override
    public Drawable createDrawable(ComponentBase original) {
        Drawable.ConstantState state = drawable.getConstantState();
        return state == null ? drawable : state.newDrawable();
    }

    @Override
    public void applyStyle(DrawableBridge bridge) {
        bridge.releaseDrawable(drawable);
    }
}

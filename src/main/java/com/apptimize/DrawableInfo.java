/*
 * Records whether a drawable is a DrawableWrapper (API 23 and later) so the same kind of wrapper
 * can be rebuilt around another drawable. from keeps the drawable only when it is a wrapper and
 * otherwise keeps null. unwrap strips one wrapper layer. decorate clones the remembered wrapper
 * through its constant state and puts the given drawable inside the clone.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawableInfo {
    private final Drawable wrapper;

    private DrawableInfo(Drawable wrapper) {
        this.wrapper = wrapper;
    }

    private static boolean isWrapper(Drawable drawable) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && drawable instanceof DrawableWrapper;
    }

    public static DrawableInfo from(Drawable drawable) {
        return new DrawableInfo(isWrapper(drawable) ? drawable : null);
    }

    public static Drawable unwrap(Drawable drawable) {
        // Removes only the outermost wrapper; a wrapper nested inside it is returned as is.
        return isWrapper(drawable) ? ((DrawableWrapper) drawable).getDrawable() : drawable;
    }

    public Drawable decorate(Drawable base) {
        // Without a constant state the wrapper cannot be cloned, so the base drawable is returned
        // undecorated.
        if (wrapper == null || wrapper.getConstantState() == null) {
            return base;
        }
        // mutate() stops the clone from sharing mutable state with the remembered wrapper.
        Drawable copy = wrapper.getConstantState().newDrawable().mutate();
        ((DrawableWrapper) copy).setDrawable(base);
        return copy;
    }

    public void writeJson(JSONObject json) throws JSONException {
        // Nothing is written for a plain drawable; only a captured wrapper adds its class name.
        if (wrapper != null) {
            json.put("", wrapper.getClass().getName());
        }
    }
}

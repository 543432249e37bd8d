/*
 * Checked fault whose message is the drawable's string form; a null drawable gives the text null.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class UnsupportedDrawableException extends CheckedFault {
    public UnsupportedDrawableException(Drawable drawable) {
        super(String.valueOf(drawable));
    }
}

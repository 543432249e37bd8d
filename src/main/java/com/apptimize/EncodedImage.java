/*
 * A plain holder for an encoded image: the byte stream, crop rectangle, scale and full-image flag,
 * all public fields set by callers.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class EncodedImage {
    public static boolean flag;

    public ByteArrayOutputStream stream;
    public Rect cropRect;
    public double scale;
    public boolean fullImage;

    EncodedImage(BitmapEncoder encoder) {
    }
}

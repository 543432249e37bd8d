/*
 * Finds the bounding box of all pixels whose color differs from the top-left pixel.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class CropDetector {
    public Rect detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // An empty bitmap has no top-left pixel to compare against, so it yields null.
        if (width == 0 || height == 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] != background) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // right and bottom are made exclusive for Rect. A bitmap of one uniform color leaves right
        // at -1 and gives null. For example, a 4x4 bitmap with one differing pixel at (2,1) gives
        // Rect(2,1,3,2).
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }
}

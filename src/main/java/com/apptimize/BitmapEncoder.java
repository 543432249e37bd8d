/*
 * Turns a bitmap into a JPEG byte stream plus the data needed to map it back to the source. Both
 * public paths first scale the image so its longer side becomes 700 pixels. One keeps the whole
 * frame; the other crops to a region found by the crop detector. Each packages the bytes with the
 * scale and rectangle.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder {
    private CropDetector cropDetector;
    private ParentRef config;

    public BitmapEncoder(ParentRef config) {
        this.config = config;
        cropDetector = new CropDetector();
    }

    /**
     * The factor maps the longer side to 700. For example, a 1400x1000 bitmap gives 0.5, and an
     * image smaller than 700 gets a factor above 1, so it is enlarged.
     */
    private double computeScale(Bitmap bitmap) {
        int requestedSize = 700;
        int maxDim = Math.max(bitmap.getWidth(), bitmap.getHeight());
        return (double) requestedSize / maxDim;
    }

    private Bitmap scaleBitmap(Bitmap bitmap, double scale) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 333 * 0.5 = 166.5 becomes 167.
        int newWidth = (int) (bitmap.getWidth() * scale + 0.5);
        int newHeight = (int) (bitmap.getHeight() * scale + 0.5);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private EncodedImage buildResult(Bitmap bitmap, double scale, Rect cropRect, boolean fullImage, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        EncodedImage encoded = new EncodedImage(this);
        encoded.stream = out;
        encoded.cropRect = cropRect;
        encoded.scale = scale;
        encoded.fullImage = fullImage;
        return encoded;
    }

    public EncodedImage encodeThumbnail(Bitmap bitmap, boolean fullImage) {
        boolean toggle = EncodedImage.flag;
        double scale = computeScale(bitmap);
        // Full images use JPEG quality 30 and all others use 80, trading detail for size.
        int quality = fullImage ? 30 : 80;
        Bitmap scaledBitmap = scaleBitmap(bitmap, scale);
        // The rectangle spans the whole scaled image, so it is expressed in scaled coordinates.
        Rect rect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        EncodedImage result = buildResult(scaledBitmap, scale, rect, true, quality);
        if (toggle) {
            Logger.flag = !Logger.flag;
        }
        return result;
    }

    public EncodedImage encodeCropped(Bitmap bitmap) {
        double scale = computeScale(bitmap);
        Bitmap scaledBitmap = scaleBitmap(bitmap, scale);
        // The detector sees the scaled bitmap, so the rectangle is in scaled coordinates; dividing
        // by scale maps it to the source. A null rectangle makes the whole call return null.
        Rect rect = cropDetector.detect(scaledBitmap);
        if (rect == null) {
            return null;
        }
        Bitmap croppedBitmap = cropBitmap(scaledBitmap, rect);
        return buildResult(croppedBitmap, scale, rect, false, 80);
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        // Converts the left/top/right/bottom rectangle into the offset-plus-size form that
        // createBitmap takes.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
    }
}

package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Forwards load results and failures, with their request id, to the ImageCacheLoader.
 */
class LoaderCallbacks {
    final ImageCacheLoader loader;

    LoaderCallbacks(ImageCacheLoader loader) {
        this.loader = loader;
    }

    void onLoaded(URI uri, Bitmap bitmap, int requestId) {
        loader.onBitmapLoaded(uri, bitmap, requestId);
    }

    void onFailed(URI uri, int requestId) {
        loader.onBitmapFailed(uri, requestId);
    }
}

package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

public interface DrawableBridge {

    /**
     * Converts a URI to a Drawable.
     */
    Drawable fromUri(URI uri);

    /**
     * Converts a Drawable to a URI.
     */
    URI toUri(Drawable drawable) throws URISyntaxException;

    void releaseDrawable(Drawable drawable);

    Resources getResources();
}

/*
 * Maps Drawable objects to generated URIs and back, using the two maps held by the shared
 * ImageCacheLoader. Each method locks on that loader, so these calls run one at a time alongside
 * the loader's own synchronized methods. toUri gives each drawable one URI. releaseDrawable files
 * the drawable under that URI in the reverse map, so fromUri can return it later. getResources
 * forwards to the loader.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriMap
    implements DrawableBridge
{
    /**
     * Shared with the loader; its monitor guards both maps touched here.
     */
    final ImageCacheLoader imageCache;

    DrawableUriMap(ImageCacheLoader imageCache) {
        this.imageCache = imageCache;
    }

    @Override
    public URI toUri(Drawable drawable) throws URISyntaxException {
        synchronized (imageCache) {
            if (imageCache.drawableUris.containsKey(drawable)) {
                return imageCache.drawableUris.get(drawable);
            }

            int size = imageCache.drawableUris.size();
            URI key = new URI(strings[1], Integer.toString(size), null);
            imageCache.drawableUris.put(drawable, key);
            return key;
        }
    }

    @Override
    public void releaseDrawable(Drawable drawable) {
        synchronized (imageCache) {
            try {
                // Calling toUri here takes the same monitor again, which Java's reentrant locks
                // allow. A URI syntax failure is logged and rethrown unchecked.
                imageCache.bitmapDrawables.put(toUri(drawable), drawable);
            } catch (URISyntaxException e) {
                Logger.fatal(ImageCacheLoader.TAG, strings[0]);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Drawable fromUri(URI uri) {
        synchronized (imageCache) {
            // Yields null for a URI that was never released here or cached by the loader.
            return imageCache.bitmapDrawables.get(uri);
        }
    }

    @Override
    public Resources getResources() {
        return imageCache.getResources();
    }
    private static final String[] strings;

    // Decodes the string table.
    static {
        // The outer loop fills slot 0, then slot keyX+1 after keyX is incremented, and stops after
        // the pass where keyX is 0, so slots 0 and 1 are filled.
        String[] strA = new String[2];
        int index = 0;
        String strB = "";
        int keyX = -1;
        while (true) {
            char[] charArray = strB.toCharArray();
            int lenX = charArray.length;
            int writeX = 0;
            // Strings of one character are transformed before the length check.
            boolean xorNext = lenX == 1;
            while (true) {
                if (xorNext) {
                    int key;
                    switch (writeX % 5) {
                        case 0:
                            key = 31;
                            break;
                        case 1:
                            key = 47;
                            break;
                        case 2:
                            key = 121;
                            break;
                        case 3:
                            key = 32;
                            break;
                        default:
                            key = 22;
                            break;
                    }
                    // The key repeats every five characters, so position 6 uses the case-1 key.
                    charArray[writeX] = (char) (charArray[writeX] ^ key);
                    writeX++;
                    xorNext = false;
                    continue;
                }
                if (lenX <= writeX) {
                    break;
                }
                xorNext = true;
            }
            strA[index] = new String(charArray).intern();
            if (keyX == 0) {
                break;
            }
            keyX++;
            index = keyX + 1;
            strB = "";
        }
        strings = strA;
    }
}

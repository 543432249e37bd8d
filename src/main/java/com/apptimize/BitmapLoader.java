/*
 * Loads bitmaps for URIs on an executor. Each load checks an in-memory byte cache and downloads
 * over HTTP only when nothing is cached and the network is not reported offline. The raw bytes are
 * stored and then decoded. The outcome reaches the callbacks on the executor thread, together with
 * the caller's request id.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

public class BitmapLoader {
    private static final String TAG = BitmapLoader.class.getSimpleName();

    private final LoaderCallbacks callbacks;
    private final ExecutorService executor;
    private final ConnectivityGate connectivityGate;
    private final MemoryCache cache;

    public BitmapLoader(LoaderCallbacks callbacks, Context context, ExecutorService executor, ConnectivityGate connectivityGate, MemoryCache cache) {
        this.callbacks = callbacks;
        this.executor = executor;
        this.connectivityGate = connectivityGate;
        this.cache = cache;
    }

    public void load(final URI uri, final int requestId) {
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = fetch(uri);
            } catch (IOException | RuntimeException e) {
                Logger.warn(TAG, "Cannot load " + uri, e);
            }
            // A null bitmap covers offline without a cached copy, undecodable bytes and any caught
            // failure; all of these are reported through onFailed.
            if (bitmap != null) {
                callbacks.onLoaded(uri, bitmap, requestId);
            } else {
                callbacks.onFailed(uri, requestId);
            }
        });
    }

    public Bitmap getBitmap(URI uri) {
        byte[] data = cache.get(uri);
        // Decodes on every call; decodeByteArray returns null for bytes it cannot decode.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private Bitmap fetch(URI uri) throws IOException {
        Bitmap cached = getBitmap(uri);
        // Offline with nothing cached returns null without opening a connection.
        if (cached != null || connectivityGate.isNetworkOffline()) {
            return cached;
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; the > 0 test also stops on a
            // zero-length read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        cache.put(uri, out.toByteArray());
        // Decodes from the cached copy, so the result matches what later getBitmap calls return.
        return getBitmap(uri);
    }
}

/*
 * Loads and caches the images that configuration snapshots refer to, then runs a callback once
 * every image for the latest request has arrived or failed. resolveUris feeds each allowed
 * image-experiment value through its decoder into a UriResolver. fetchUris sends each uncached
 * URI, by scheme, to the activity listener or the BitmapLoader, or drops it, and tracks the
 * outstanding ones in pendingUris under a request number. Results return through onBitmapLoaded,
 * onBitmapFailed or onImageJson, and onRequestFinished dispatches the stored callbacks once the
 * current request has nothing pending.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCacheLoader implements TaskExecutor, Stopwatch
{
    private final Context appContext;
    private final Dispatcher dispatcher;
    /**
     * Finished images by URI; a key here is what fetchUris and isCached treat as already cached.
     */
    Map<URI, Drawable> bitmapDrawables = new HashMap <URI, Drawable> ();
    /**
     * Reverse lookup with weak keys, so drawables no longer referenced elsewhere can drop out.
     */
    Map<Drawable, URI> drawableUris = new WeakHashMap <Drawable, URI> ();
    /**
     * URIs of the current request still awaiting a result; cleared whenever a new request starts.
     */
    private Set<URI> pendingUris = new HashSet <URI> ();
    /**
     * Records which request asked the listener for a URI, so onImageJson can report the matching
     * request number.
     */
    private Map<URI, Integer> uriRequestIds = new HashMap <URI,Integer> ();
    /**
     * Callbacks keyed by request number; fetchUris clears it first, so only the newest request's
     * callback is kept.
     */
    Map<Integer, List<Runnable>> pendingCallbacks = new ConcurrentHashMap<Integer, List<Runnable>> ();
    final AppContext settings;

    final BitmapLoader bitmapLoader;
    final MemoryCache memoryCache = new MemoryCache();

    /**
     * Incremented by each fetchUris; onRequestFinished ignores results carrying an older number.
     */
    private int requestCounter = 0;

    ActivityTracker listener;

    ProxyHandle primaryLoader;
    ProxyHandle secondaryLoader;

    private Map<String, Decoder<?, ?>> decoders;
    private UriResolver resolver;

    /**
     * The Stopwatch methods do nothing, and elapsedMillis always reports 0.
     */
    @Override
    public void start() {}
    @Override
    public void stop() {}
    @Override
    public void reset() {}
    @Override
    public long elapsedMillis() { return 0; }

    public ImageCacheLoader(Context context, Dispatcher dispatcher,
                            ExecutorService workerExecutor,
                            ConnectivityGate connectivityGate,
                            AppContext settings)
    {
        // Keeps the application context rather than the given context, which may have a shorter
        // life.
        this.appContext = context.getApplicationContext();
        this.dispatcher = dispatcher;
        this.settings = settings;

        try {
            // Both proxies are bound to the primary thread. A NoSuchMethodException is only
            // logged, leaving any proxy not yet assigned as null.
            primaryLoader = new ProxyFactory<ProxyHandle, ImageCacheLoader>(this)
                    .registerMethod(strings[17], ImageCacheLoader.class.getDeclaredMethod("", String.class))
                    .createProxy(settings.getPrimaryThread());

            secondaryLoader = new ProxyFactory<ProxyHandle, ImageCacheLoader>(this)
                    .registerMethod(strings[16], ImageCacheLoader.class.getDeclaredMethod("", String.class))
                    .createProxy(settings.getPrimaryThread());
        }
        catch (NoSuchMethodException e) {
            Logger.error(TAG, strings[15], e);
        }

        bitmapLoader = new BitmapLoader(new LoaderCallbacks(this), context,
                                        workerExecutor, connectivityGate,
                                        memoryCache);
        resolver = new UriResolver();

        decoders = new HashMap<String, Decoder<?,?>>();
        // Every allowed key gets its own decoder, but all of them write into one resolver, so
        // every decoded value adds to one URI list.
        for (String key : allowedKeys) {
            decoders.put(key, DecoderFactory.create(resolver));
        }

    }

    public static boolean isAllowedKey(String key) {
        return allowedKeys.contains(key);
    }

    public Resources getResources() {
        return appContext.getResources();
    }
    public void setListener(ActivityTracker listener) {
        this.listener = listener;
    }

    /**
     * Checks the raw value against the decoder's declared type before casting it; a value of
     * another type throws JSONException instead of a ClassCastException.
     */
    private static <S, T> void dispatchValue(final Decoder<S, T> decoder, Object rawValue) throws JSONException, CheckedFault {
        if (decoder.getValueType().isInstance(rawValue)) {
            decoder.accept(decoder.getValueType().cast(rawValue));
        } else {
            throw new JSONException(strings[5] + rawValue);
        }
    }

    /**
     * Clears the resolver first, so the result holds only URIs from these configs. Experiments
     * whose key has no decoder are skipped. The first decode error ends the loop, and the URIs
     * gathered so far are still returned.
     */
    private synchronized List<URI> resolveUris(List<ConfigSnapshot> configs) {
        List<StyleProperty> flatExperiments = ConfigSnapshot.flattenExperiments(configs);

        resolver.clear();

        try {
            for (StyleProperty experiment : flatExperiments) {
                if (experiment instanceof ImageExperiment) {
                    final ImageExperiment imageExperiment = (ImageExperiment) experiment;

                    if (decoders.containsKey(imageExperiment.getKey())) {
                        dispatchValue(decoders.get(imageExperiment.getKey()), imageExperiment.getValue());
                    }
                }
            }
        } catch(JSONException e) {
            Logger.warn(TAG, strings[6], e);
        } catch(CheckedFault e) {
            Logger.warn(TAG, strings[7], e);
        }

        return resolver.getUris();
    }

    public void resolveAndRun(final List<ConfigSnapshot> configs, final Runnable callback) {
        final List<URI> resolved = resolveUris(configs);
        // Nothing to fetch, so the callback runs at once on the calling thread instead of going
        // through the dispatcher.
        if (resolved.isEmpty()) {
            callback.run();
            return;
        }

        fetchUris(resolved, callback);
    }

    /**
     * Starting a request drops the pending set and callbacks of any earlier request, unless those
     * callbacks were already dispatched.
     */
    private synchronized void fetchUris(final List<URI> resolved, final Runnable callback)
    {
        requestCounter++;
        pendingUris.clear();
        pendingCallbacks.clear();

        for (URI uri : resolved) {
            // Images that already have a drawable are not fetched again.
            if (bitmapDrawables.containsKey(uri)) {
                continue;
            }

            Logger.verbose(TAG, strings[9] + uri);
            pendingUris.add(uri);
            String scheme = uri.getScheme();

            // URIs with this scheme are requested from the listener and answered later through
            // onImageJson. Without a listener they are removed, so they do not keep the request
            // open.
            if (scheme.equals(strings[10])) {
                if (listener == null) {
                    pendingUris.remove(uri);
                    continue;
                }
                uriRequestIds.put(uri, requestCounter);
                listener.requestImage(uri);
            }
            else if (scheme.equals(strings[8]) || scheme.equals(strings[13])) {
                // These two schemes go to the BitmapLoader, tagged with the current request
                // number.
                bitmapLoader.load(uri, requestCounter);
            }
            else if (scheme.equals(strings[12])) {
                // This scheme, like any unknown one, is not fetched and does not hold the request
                // open.
                pendingUris.remove(uri);
            }
            else {
                Logger.notice(TAG, strings[11] + uri);
                pendingUris.remove(uri);
            }
        }

        // The callback is stored before onRequestFinished runs, so a request with nothing pending,
        // such as one whose URIs are all cached, dispatches it immediately.
        pendingCallbacks.put(requestCounter, new ArrayList<Runnable> ());
        pendingCallbacks.get(requestCounter).add(callback);
        onRequestFinished(requestCounter);
    }

    private synchronized void onRequestFinished(int requestId)
    {
        // A result from a superseded request is ignored: after two fetchUris calls, a callback
        // tagged 1 meets requestCounter 2 and returns here.
        if (requestId != requestCounter) {
            return;
        }

        if (pendingUris.isEmpty()) {
            // Callbacks go to the dispatcher instead of running under this lock, and the memory
            // cache is trimmed once the request is complete.
            dispatcher.dispatch(new PendingCallbacksRunnable(this, requestId));
            memoryCache.trim();
        }
    }

    /**
     * Turns a loaded bitmap into a drawable, records it in both maps, drops the URI's byte-cache
     * entry and marks the URI as no longer pending.
     */
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap)
    {
        BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
        memoryCache.remove(uri);

        bitmapDrawables.put(uri, drawable);
        drawableUris.put(drawable, uri);
        pendingUris.remove(uri);
    }

    final synchronized void onBitmapLoaded(URI resolvedUri, Bitmap bitmap, int requestId)
    {
        Logger.debug(TAG, strings[14] + resolvedUri);
        cacheBitmap(resolvedUri, bitmap);
        onRequestFinished(requestId);
    }

    final synchronized void onBitmapFailed(URI uri, int requestId)
    {
        // A failed URI counts as finished, so one bad image does not stop the callback from being
        // dispatched.
        pendingUris.remove(uri);
        onRequestFinished(requestId);
    }

    /**
     * Rejects a string without the expected prefix, then decodes the text after the prefix with
     * StringCodec.
     */
    private byte[] decodeDataUri(String uri) throws IOException
    {
        if (! uri.startsWith(strings[1]))
        {
            throw new IOException(strings[2] + uri);
        }
        String data = uri.substring(strings[3].length());

        return StringCodec.decode(data);
    }

    /**
     * Handles an image the listener sends back as JSON. It decodes the data string to bytes and a
     * bitmap, stores the bytes under the named URI, and completes the request that asked for it.
     * An image no request asked for is only logged. For a requested image, cacheBitmap removes
     * those bytes from memoryCache again.
     */
    public void onImageJson(JSONObject imgJson)
    {
        try {
            String uri = imgJson.getString(strings[23]);
            byte[] bytes = decodeDataUri(uri);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            URI resolved = new URI(imgJson.getString(strings[20]));
            memoryCache.put(resolved, bytes);
            if (uriRequestIds.containsKey(resolved)) {
                onBitmapLoaded(resolved, bitmap, uriRequestIds.get(resolved));
            } else {
                Logger.debug(TAG, strings[22] + resolved);
            }
        }
        catch (JSONException e) {
            Logger.severe(TAG, strings[24], e);
        }
        catch (IOException e) {
            Logger.severe(TAG, strings[19], e);
        }
        catch (URISyntaxException e) {
            Logger.severe(TAG, strings[21], e);
        }
    }

    @Override
    public void execute(final DispatchKey dispatchKey, final Runnable finished) {
        resolveAndRun(dispatchKey.getConfigs(), finished);
    }

    @Override
    public void executeDelayed(final DispatchKey dispatchKey, final Runnable runnable) {
        // Synchronous variant: caches bitmaps the BitmapLoader already holds, stops at the first
        // missing one, and runs the runnable whether or not all were found.
        final List<URI> resolved = resolveUris(dispatchKey.getConfigs());
        for (URI uri : resolved) {
            final Bitmap bitmap = bitmapLoader.getBitmap(uri);
            if (bitmap == null) {
                Logger.notice(TAG, String.format(strings[18], uri));
                break;
            }
            cacheBitmap(uri, bitmap);
        }

        runnable.run();
    }

    public DrawableBridge newDrawableUriMap() {
        return new DrawableUriMap(this);
    }

    /**
     * True only when every resolved URI already has a drawable, so an empty resolution counts as
     * cached. Resolving also resets the shared resolver.
     */
    public synchronized boolean isCached(List<ConfigSnapshot> configs)
    {
        for (URI uri : resolveUris(configs)) {
            if (! bitmapDrawables.containsKey(uri)) {
                return false;
            }
        }

        return true;
    }

    // Looked up reflectively by the loader proxies.
    private void loadFromUrl(String uri)
    {
        // Must run on the primary thread. A malformed string is logged and skipped, and a valid
        // one starts a new request that supersedes any request in progress.
        settings.getPrimaryThread().assertCurrent();
        URI resolveUri = null;
        try {
            resolveUri = new URI(uri);
        } catch (URISyntaxException e) {
            Logger.warn(TAG, strings[0], e);
        }

        if (resolveUri != null) {
            List<URI> uris = new LinkedList<URI>();
            uris.add(resolveUri);
            fetchUris(uris, new ResolveRunnable(this));
        }
    }

    // Looked up reflectively by the loader proxies.
    private void removeFromCache(String uri)
    {
        URI resolveUri = null;
        try {
            resolveUri = new URI(uri);
        } catch (URISyntaxException e) {
            Logger.warn(TAG, strings[4], e);
        }

        if (resolveUri != null) {
            // Evicts only the byte cache; a drawable already in bitmapDrawables stays.
            memoryCache.remove(resolveUri);
        }
    }
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Same loop as the other string table, but it stops after the pass where keyX is 23, so
        // slots 0 through 24 are filled.
        String[] strA = new String[25];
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
                            key = 41;
                            break;
                        case 1:
                            key = 32;
                            break;
                        case 2:
                            key = 5;
                            break;
                        case 3:
                            key = 88;
                            break;
                        default:
                            key = 1;
                            break;
                    }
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
            if (keyX == 23) {
                break;
            }
            keyX++;
            index = keyX + 1;
            strB = "";
        }
        strings = strA;
    }

    static final String TAG = ImageCacheLoader.class.getSimpleName();

    /**
     * Fixed, read-only set of keys; it decides which decoders the constructor creates and which
     * experiments resolveUris handles.
     */
    private static final Set<String> allowedKeys = Collections.unmodifiableSet(new AllowedKeySet());
}

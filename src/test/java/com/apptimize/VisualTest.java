/*
 * Checks four behaviours through small Robolectric scenarios. The first applies a minWidth style
 * to a view tree, then replaces it and reverts it. The second converts drawables to components and
 * back. The third runs an image loader against a local HTTP server while connectivity is switched
 * off and on. The fourth crops a bitmap to the pixels that differ from its background. Each test
 * builds its own objects, so the tests share no state.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisualTest {
    /**
     * Links the property name minWidth, under BindingKey.STATE, to View's int field mMinWidth with
     * Integer as its type. The first test registers it so that a style naming minWidth can change
     * what getMinimumWidth returns.
     */
    static BindingFactory<View, Boolean, Integer> minWidth() {
        return BindingFactory.create("minWidth", BindingKey.STATE, TypeRef.of(Integer.class), FieldRef.of(View.class, int.class, "mMinWidth"));
    }

    // A style setting minWidth on the view reached by one selector per level: page, root, ..., target.
    static List<ConfigSnapshot> style(long value, Class<?>... path) {
        // Each class in the path becomes one map from its class name to true. For example,
        // style(42, VisualTest, FrameLayout, TextView) gives three selectors, and the first one
        // names the test class, which is the page owner.
        List<AttributeMap> selectors = new ArrayList<>();
        for (Class<?> type : path) {
            selectors.add(new AttributeMap(Collections.<String, Object>singletonMap(type.getName(), true)));
        }
        // One snapshot with one property, and the value is passed as a long even though the bound
        // field is an int.
        return Collections.singletonList(new ConfigSnapshot(Collections.<StyleProperty>singletonList(new ImageExperiment("minWidth", value)), selectors));
    }

    @Test
    public void styleIsAppliedToTheMatchingViewAndReverted() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        View other = new View(context);
        TextView text = new TextView(context);
        root.addView(other);
        root.addView(text);
        ComponentFactory factory = new ComponentFactory(new Dispatcher());
        factory.getRegistry().registerBinding(minWidth());
        // The page owner is this test instance, which is why every style path starts with
        // VisualTest.class. The integer argument is 1 here and 2 in the later update.
        PageContext page = new PageContext(this, null, 1, style(42, VisualTest.class, FrameLayout.class, TextView.class));
        ViewObserver observer = new ViewObserver(root, page, null, factory);
        observer.reset();
        observer.stop();
        // These assertions run after stop(), so stopping the observer leaves the applied style in
        // place.
        assertEquals(42, text.getMinimumWidth());
        // The plain View fails the last selector, TextView, so it keeps its default of 0.
        assertEquals(0, other.getMinimumWidth());

        // The new value shows up only after addChild, which is why the assertion comes after that
        // call and not after the update.
        page.update(2, style(7, VisualTest.class, FrameLayout.class, TextView.class));
        observer.addChild(page, null);
        assertEquals(7, text.getMinimumWidth());

        // Disabling with an empty experiment set restores 0, the width the view had before any
        // style.
        observer.setEnabled(false, new HashSet<Experiment>());
        assertEquals(0, text.getMinimumWidth());
    }

    @Test
    public void drawablesBecomeComponentsAndBack() {
        // The component must rebuild an equal drawable, so the test reads the color back from
        // getDrawable(null).
        ComponentBase color = DrawableUtils.wrapDrawable(new ColorDrawable(Color.RED));
        assertTrue(color instanceof ColorComponent);
        assertEquals(Color.RED, ((ColorDrawable) color.getDrawable(null)).getColor());

        // The inner ColorDrawable survives the round trip inside the InsetDrawable.
        Drawable inset = DrawableUtils.wrapDrawable(new InsetDrawable(new ColorDrawable(Color.BLUE), 4)).getDrawable(null);
        assertEquals(Color.BLUE, ((ColorDrawable) ((InsetDrawable) inset).getDrawable()).getColor());

        // The states are the pressed state first and then the empty set that matches any state.
        // The copy must keep this order: index 0 is pressed and index 1 is black.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.GREEN));
        states.addState(new int[0], new ColorDrawable(Color.BLACK));
        StateListDrawable copy = (StateListDrawable) DrawableUtils.wrapDrawable(states).getDrawable(null);
        assertEquals(2, copy.getStateCount());
        assertArrayEquals(new int[]{android.R.attr.state_pressed}, copy.getStateSet(0));
        assertEquals(Color.BLACK, ((ColorDrawable) copy.getStateDrawable(1)).getColor());

        // Null becomes an EmptyComponent instead of an error, while a GradientDrawable is
        // rejected.
        assertTrue(DrawableUtils.wrapDrawable(null) instanceof EmptyComponent);
        try {
            DrawableUtils.wrapDrawable(new GradientDrawable());
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof UnsupportedDrawableException);
        }
        try {
            // Resolving against a new registry with no bindings must throw CheckedFault. Catching
            // Exception and then checking its type turns a wrong exception type into an assertion
            // failure.
            color.resolveFor(new BindingRegistry());
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof CheckedFault);
        }
    }

    @Test
    public void bitmapLoaderFetchesHttpImagesUnlessOfflineOrFailing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, and the base URL then reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/a.png");
            // A length of -1 sends the 404 with no body, and only /a.png gets the PNG bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        URI image = new URI(base + "/a.png");
        URI missing = new URI(base + "/b.png");
        // A one-element array lets the anonymous gate read a flag that the test changes later.
        final boolean[] offline = {false};
        ConnectivityGate gate = new ConnectivityGate(context, null, new AppContext(context)) {
            @Override
            public synchronized boolean isNetworkOffline() {
                return offline[0];
            }
        };
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            ImageCacheLoader loader = new ImageCacheLoader(context, new Dispatcher(), worker, gate, new AppContext(context));
            offline[0] = true;
            loader.bitmapLoader.load(image, 0);
            // The executor has a single thread, so waiting on an empty task also waits for any
            // work queued before it.
            worker.submit(() -> { }).get();
            // While offline, no request reaches the server and nothing is cached.
            assertEquals(0, hits.get());
            assertTrue(loader.bitmapDrawables.isEmpty());

            offline[0] = false;
            loader.bitmapLoader.load(missing, 0);
            loader.bitmapLoader.load(image, 0);
            worker.submit(() -> { }).get();
            // Both requests reach the server, but only the 200 response is kept, so the 404 URI is
            // not among the keys.
            assertEquals(2, hits.get());
            assertEquals(Collections.singleton(image), loader.bitmapDrawables.keySet());
        } finally {
            worker.shutdown();
            server.stop(0);
        }
    }

    @Test
    public void encoderCropsToWhatDiffersFromTheBackground() {
        // An all-white bitmap has no pixel that differs from the background, so encodeCropped
        // returns null.
        Bitmap bitmap = Bitmap.createBitmap(700, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        assertNull(new BitmapEncoder(null).encodeCropped(bitmap));
        bitmap.setPixel(2, 3, Color.RED);
        bitmap.setPixel(6, 5, Color.BLUE);
        // Right and bottom are exclusive. Pixels at x 2 and 6 give left 2 and right 6+1=7, and y 3
        // and 5 give top 3 and bottom 5+1=6.
        assertEquals(new Rect(2, 3, 7, 6), new BitmapEncoder(null).encodeCropped(bitmap).cropRect);
    }
}

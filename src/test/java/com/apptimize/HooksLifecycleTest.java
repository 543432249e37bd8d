/*
 * Tests the SDK's Android lifecycle wiring under Robolectric in three areas: the method-hook
 * manager staying inert, the ActivityTracker applying or dropping a visual style as an activity
 * starts and stops, and the ForegroundTracker telling listeners about starts and app pauses. The
 * tracker helper wires a real ExperimentManager and its stores into an ActivityTracker. styleText
 * then builds a class path from an activity down to its TextView and hands it to applyStyles. Most
 * tests idle the main looper before asserting, so work posted there has already run.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HooksLifecycleTest {
    /**
     * Minimal activity whose only content is one TextView, kept in a field so tests can read its
     * minimum width after a style is applied.
     */
    public static class PlainActivity extends Activity {
        TextView text;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            text = new TextView(this);
            setContentView(text);
        }
    }

    /**
     * Annotated subclass with no code of its own, so in the explicit-enabling test it differs from
     * PlainActivity only by the annotation.
     */
    @ApptimizeExplicitlyEnabled
    public static class MarkedActivity extends PlainActivity {
    }

    @Test
    public void hooksStayOffOnApi35() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // initialize returns false and the manager reports not running. The empty cache directory
        // shows the failed start left no files there.
        assertFalse(HookManager.initialize(context, new AppContext(context), false));
        assertFalse(HookManager.isRunning());
        assertEquals(0, context.getCacheDir().list().length);

        // The listener records every call it receives, so an empty list at the end proves that no
        // hook fired.
        final List<Object> calls = new ArrayList<>();
        Listener listener = new Listener() {
            @Override
            public void onCall(Method method, Object object, Object[] args, Object result) {
                calls.add(object);
            }
        };
        Method method = Object.class.getMethod("toString");
        // Both forms of registration are accepted without throwing even though the manager never
        // started.
        HookManager.addHook(method, listener);
        HookManager.addHookWithArgs(method, listener);
        // callHooked hands back the given fallback unchanged, and the listener is never called.
        assertEquals("fallback", HookManager.callHooked("self", method, "fallback"));
        assertTrue(calls.isEmpty());
    }

    // The objects SdkInitTask builds before the ActivityTracker.
    private static ActivityTracker tracker(Application app, boolean explicitEnabling) {
        // One AppContext is passed to every collaborator below, so they all work against the same
        // application context.
        AppContext appContext = new AppContext(app);
        EventTracker primary = Monitor.create(app, TrackerType.PRIMARY, ThreadPools.background);
        ConnectivityGate gate = new ConnectivityGate(app, null, appContext);
        ConnectionManager connections = new ConnectionManager(new HttpTransport(), new SecureRandom(),
                new ClientInfo(DeviceUtils.getPlatform(), DeviceUtils.getPlatformVersion()), "key", appContext, gate);
        ResultStore results = new ResultStore(primary, appContext);
        MetricStore metrics = new MetricStore(primary, appContext);
        // The event queue gets the same result and metric store instances that ExperimentManager
        // receives below, so both share that state.
        EventQueue events = new EventQueue(primary, results, metrics, new Registrar(), appContext,
                EventUploaders.create(primary, appContext, ThreadPools.storage), new SerialExecutor(ThreadPools.events));
        Dispatcher dispatcher = new Dispatcher();
        ImageCacheLoader images = new ImageCacheLoader(app, dispatcher, ThreadPools.background, gate, appContext);
        Properties properties = new Properties();
        // Settings come from the test runner's overrides applied to an empty Properties object,
        // and the same object goes to ClientSession.
        SettingsStore settings = new SettingsStore(appContext, ApptimizeTestRunner.getSettingsOverrides(properties));
        // explicitEnabling is passed to ExperimentManager here and to ActivityTracker below, so
        // both sides see the same setting.
        ExperimentManager experiments = new ExperimentManager(new FlagStore(primary, appContext, false), events, metrics,
                new VariantStore(primary, appContext), results, new VariableStore(primary, appContext),
                new MetadataFetcher(primary, appContext, connections, dispatcher, ThreadPools.background),
                new CodeBlockStore(primary, appContext), null, null, AppMetadata.collect(app, appContext), "key", "device",
                null, null, primary, Monitor.create(app, TrackerType.SECONDARY, ThreadPools.background), new DirectExecutor(),
                new ClientSession("key", "device", connections, settings, properties, appContext), app, appContext, settings,
                explicitEnabling, false);
        ActivityTracker tracker = new ActivityTracker(app.getClassLoader(), new LifecycleObserverRegistry(app.getClassLoader()),
                null, appContext, experiments, dispatcher, images, explicitEnabling);
        // Registers the min-width binding that the styles in these tests go through; the tests
        // read the result back with getMinimumWidth.
        tracker.factory.getRegistry().registerBinding(VisualTest.minWidth());
        return tracker;
    }

    private static void styleText(ActivityTracker tracker, Activity activity, TextView text) {
        // The path starts with the activity class, adds one View.class for each ancestor that is a
        // View, and ends with TextView.class. For a TextView under three View parents, the array
        // holds five entries. The loop stops at the first parent that is not a View, so the depth
        // follows whatever the window decor adds.
        List<Class<?>> path = new ArrayList<>();
        path.add(activity.getClass());
        for (ViewParent parent = text.getParent(); parent instanceof android.view.View; parent = parent.getParent()) {
            path.add(android.view.View.class);
        }
        path.add(TextView.class);
        // Style id 1 carries the value 42, which the tests then expect as the TextView's minimum
        // width.
        tracker.applyStyles(1, VisualTest.style(42, path.toArray(new Class<?>[0])));
    }

    @Test
    public void startedActivityGetsAPageWithTheCurrentStylesUntilItStops() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityTracker tracker = tracker(app, false);
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        // Idling runs anything posted to the main looper, so the tracker has seen the started
        // activity before the style arrives.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = controller.get().text;
        styleText(tracker, controller.get(), text);
        assertEquals(42, text.getMinimumWidth());

        // After stop the width returns to 0, so the style is taken off the stopped page rather
        // than left on the view.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, text.getMinimumWidth());

        // Restart and start bring back 42 without another applyStyles call, so the tracker keeps
        // the current styles and reapplies them.
        controller.restart().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, text.getMinimumWidth());
    }

    @Test
    public void explicitEnablingSkipsActivitiesWithoutTheAnnotation() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityTracker tracker = tracker(app, true);
        PlainActivity plain = Robolectric.buildActivity(PlainActivity.class).setup().get();
        PlainActivity marked = Robolectric.buildActivity(MarkedActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The style path starts with PlainActivity's class, yet only the annotated subclass's text
        // gets width 42 while the plain one stays at 0.
        styleText(tracker, plain, plain.text);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, plain.text.getMinimumWidth());
        assertEquals(42, marked.text.getMinimumWidth());
    }

    @Test
    public void foregroundTrackerReportsStartAndBackgroundUnlessGuarded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext appContext = new AppContext(app);
        ConfigCache guard = new ConfigCache(app, appContext, true, false);
        ForegroundTracker foreground = new ForegroundTracker(new LifecycleRegistry(app), appContext, guard);
        final List<Activity> started = new ArrayList<>();
        // A latch is used because the pause report may arrive after stop returns; await gives it
        // up to five seconds.
        final CountDownLatch paused = new CountDownLatch(1);
        foreground.addListener(new ForegroundListener() {
            @Override
            public void onActivityStarted(Activity activity) {
                started.add(activity);
            }

            @Override
            public void onAppPaused() {
                paused.countDown();
            }
        });
        assertTrue(foreground.isForeground());
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        // setup drives create, start and resume, and exactly one start report arrives.
        assertEquals(1, started.size());
        assertFalse(foreground.isForeground());

        controller.pause().stop();
        assertTrue(paused.await(5, TimeUnit.SECONDS));
        assertTrue(foreground.isForeground());

        // Once the guard is enabled, restarting the activity adds nothing to started, so the guard
        // silences start reports.
        guard.setEnabled(true);
        controller.restart().start();
        assertEquals(1, started.size());
    }
}

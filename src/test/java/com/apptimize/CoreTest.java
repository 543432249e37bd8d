/*
 * Robolectric tests for core plumbing: proxy handles dispatching calls onto a looper thread,
 * ordering in the serial executor, the logger's Android log levels, the main-thread watchdog,
 * device id reuse, and loading every class in the package.
 */
package com.apptimize;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * A test double that records each apply call along with whether it ran on the proxy's looper
     * thread, and counts stop calls. elapsedMillis returns the number of recorded calls.
     */
    static class Target implements Stopwatch {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        LooperThread thread;
        int stops;

        void apply(String value) {
            calls.add(value + ":" + (Thread.currentThread() == thread));
        }

        public long elapsedMillis() { return calls.size(); }
        public void start() {}
        public void stop() { stops++; }
        public void reset() {}
    }

    /**
     * Builds a ProxyHandle whose invoker maps the name apply to Target.apply. The proxy is built
     * on the app's platform thread, which is also stored on the target for the thread check.
     */
    private static ProxyHandle handle(Target target) throws Exception {
        target.thread = new AppContext(RuntimeEnvironment.getApplication()).getPlatform();
        Map<String, Method> methods = new HashMap<String, Method>();
        methods.put("apply", Target.class.getDeclaredMethod("apply", String.class));
        MethodInvoker invoker = new MethodInvoker(target, methods);
        return new ProxyHandle(invoker, new ProxyBuilder(invoker).setClassName(Target.class.getName())
                .addMethod("", MethodInvoker.class.getDeclaredMethod("invoke", String.class, Object[].class))
                .build(target.thread));
    }

    @Test
    public void proxyHandleRunsInlineOnItsThreadAndPostsFromOthers() throws Exception {
        Target target = new Target();
        ProxyHandle handle = handle(target);
        // Called from the test thread, so this call is expected to be posted to the looper rather
        // than run inline. The task queued next on that thread therefore sees it first.
        handle.invoke("apply", "posted");
        CountDownLatch done = new CountDownLatch(1);
        // On the looper thread the inline call must finish before "after" is added, which gives
        // the asserted order.
        target.thread.execute(() -> {
            handle.invoke("apply", "inline");
            target.calls.add("after");
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // posted:true shows that the call made from another thread still ran on the looper thread.
        assertEquals("[posted:true, inline:true, after]", target.calls.toString());
    }

    @Test
    public void proxyHandleIsTheSessionsMessageHandler() throws Exception {
        Target target = new Target();
        ProxyHandle handle = handle(target);
        // applyEvent is expected to return 1 for the handled call. send with 1 is asserted to call
        // stop on the target exactly once.
        assertEquals(1, handle.applyEvent("apply", new Object[]{"remote"}));
        handle.send("apply", 1, "local");
        assertEquals(1, target.stops);
    }

    @Test
    public void serialExecutorRunsInOrderOneAtATime() throws Exception {
        // Four pool threads could run tasks at the same time; the serial wrapper must still run
        // them one at a time.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        SerialExecutor serial = new SerialExecutor(pool);
        List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlaps = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(50);
        for (int i = 0; i < 50; i++) {
            int index = i;
            serial.execute(() -> {
                // A count above 1 means two tasks overlapped.
                if (running.incrementAndGet() > 1) {
                    overlaps.incrementAndGet();
                }
                order.add(index);
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        pool.shutdown();
        assertEquals(0, overlaps.get());
        for (int i = 0; i < 50; i++) {
            // Tasks must complete in the order they were submitted.
            assertEquals(i, (int) order.get(i));
        }
    }

    @Test
    public void loggerWritesAtItsLevelWithTheCause() {
        // ShadowLog records each entry with its Android priority. trace must map to VERBOSE,
        // notice to INFO, and error to ERROR with the throwable's message in the text.
        Logger.trace("CoreTest", "t");
        Logger.notice("CoreTest", "n");
        Logger.error("CoreTest", "failed", new IllegalStateException("boom"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CoreTest");
        assertEquals(Log.VERBOSE, logs.get(0).type);
        assertEquals(Log.INFO, logs.get(1).type);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertTrue(logs.get(2).msg.contains("boom"));
    }

    @Test
    public void watchdogReportsOnlyAStuckMainThread() throws Exception {
        AnrWatchdog.appContext = new AppContext(RuntimeEnvironment.getApplication());
        // 50 ms timeout, null owner, and a null handler, so the watchdog falls back to the main
        // looper.
        WatchdogThread watchdog = new WatchdogThread(null, 50, null);
        watchdog.start();
        // Idling the main looper every 10 ms for about 200 ms lets each posted increment run, so
        // no stall is logged.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowLog.getLogsForTag(AnrWatchdog.tag).isEmpty());
        // With no further idling, the posted increments stay queued. Over 200 ms several 50 ms
        // rounds see no change, yet only one warning is expected because the same tick value is
        // reported only once.
        Thread.sleep(200);
        watchdog.interrupt();
        assertEquals(1, ShadowLog.getLogsForTag(AnrWatchdog.tag).size());
    }

    @Test
    public void deviceIdComesFromThePreferenceStore() {
        // Getting the same id on the second call shows the value is kept between calls.
        String id = DeviceUtils.getDeviceId(RuntimeEnvironment.getApplication(), null);
        assertNotNull(id);
        assertEquals(id, DeviceUtils.getDeviceId(RuntimeEnvironment.getApplication(), null));
    }

    @Test
    public void everyClassOfThePackageLoads() throws Exception {
        // Finds the directory holding the compiled package classes through the location of
        // Apptimize.class.
        File dir = new File(Apptimize.class.getResource("Apptimize.class").toURI()).getParentFile();
        int loaded = 0;
        for (String name : dir.list()) {
            if (name.endsWith(".class")) {
                // Strips the six-character ".class" suffix and initializes the class, so a failing
                // static initializer fails the test.
                Class.forName("com.apptimize." + name.substring(0, name.length() - 6), true, Apptimize.class.getClassLoader());
                loaded++;
            }
        }
        // The package is expected to hold more than 400 class files.
        assertTrue(loaded > 400);
    }
}

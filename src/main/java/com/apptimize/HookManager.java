/*
 * Installs a reflective method-hooking layer and routes hooked calls to per-method replacements or
 * listeners. initialize loads a device-specific native bundle through a module class built at
 * runtime, installs that module, and then proves hooks work by hooking probe methods and calling
 * them. initialized becomes true only after all of these stages pass. setup reuses the same
 * one-time bundle load to ask the module for a configuration flag. The registration methods ask
 * the module to hook a method the first time it appears. callHooked and dispatch then run that
 * method's replacement, or else its listeners in order, while a call-depth count is held.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Central registry for method hooks. It keeps per-method listener lists and replacements, and
 * routes hooked calls through dispatch. Every mutation of the two maps happens under the
 * class lock.
 * Static hook state; loadBundle runs its body at most once per process and later calls return the
 * cached outcome.
 */
public class HookManager {
    /**
     * Set only at the end of a fully successful initialize; until then isRunning and isEnabled
     * report false whatever the other flags say.
     */
    private static boolean initialized;
    private static boolean configured;
    /**
     * Toggled by suspend and resume; while true, isRunning reads enabledWhileSuspended instead of
     * enabled.
     */
    private static boolean suspended;
    private static boolean enabled;
    private static boolean enabledWhileSuspended;

    /**
     * Volatile because callHooked reads it without the class lock; while true, hooked calls whose
     * receiver is a View return their default value untouched.
     */
    private static volatile boolean captureEnabled;

    /**
     * Entered and exited around each callHooked so hasListeners can tell whether a hooked call is
     * in flight.
     */
    private static final CallDepthCounter callDepth;

    /**
     * Per-method listener lists; CopyOnWriteArrayList lets dispatch iterate a list outside the
     * lock while registerListener appends to it.
     */
    private static Map<Method, CopyOnWriteArrayList<Listener>> listeners;

    /**
     * A method with an entry here has its replacement run by dispatch in place of any listeners.
     */
    private static Map<Method, MethodReplacement> replacements;

    /**
     * Loaded by loadBundle from a jar written at runtime; its static methods are called
     * reflectively to set the bundle, read the native flag and set the level. Null until
     * loadBundle gets past class loading.
     */
    private static Class<?> moduleClass;

    /**
     * Chosen by loadBundle: a ClassChecker on API 21 and later, a ClassHandler before that.
     * initialize and the hook registrars call it, so they need a successful loadBundle first.
     */
    private static HookModule module;

    /**
     * Makes setup a one-shot call, even when its first attempt returned early.
     */
    private static boolean setupAttempted;

    private static boolean bundleLoadAttempted;

    private static boolean bundleLoaded;

    /**
     * Package-private and read by verifyHooks, which needs both this and calendarProbeCalled true
     * after its probe calls.
     */
    static boolean probeCalled;

    static boolean calendarProbeCalled;

    private static final String[] strings;

    static {
        callDepth = new CallDepthCounter();
        listeners = new HashMap<>();
        replacements = new HashMap<>();
        // 110 slots cover the highest index read, 109 in callHooked, and filling every slot before
        // any read means no lookup yields null.
        strings = new String[110];
        Arrays.fill(strings, "");
    }

    // Status related

    public static synchronized void suspend() {
        // The lock keeps this write in step with isRunning, which reads suspended together with
        // both enable flags.
        suspended = true;
    }

    public static synchronized void resume() {
        suspended = false;
    }

    public static synchronized void setEnabled(boolean state) {
        try {
            enabled = state;
            if (!enabled) {
                Logger.warn(strings[26], strings[27]);
            }
        } catch (IllegalArgumentException re) {
            throw re;
        }

    }

    public static synchronized void setEnabledWhileSuspended(boolean state) {
        try {
            enabledWhileSuspended = state;
            if (!enabledWhileSuspended) {
                Logger.warn(strings[41], strings[42]);
            }
        } catch (IllegalArgumentException re) {
            throw re;
        }

    }

    // While suspended, the suspended-mode flag decides instead of the normal one.
    public synchronized static boolean isRunning() {
        try {
            // Before initialize succeeds, neither enable flag matters and the result is false.
            if (!initialized) {
                return false;
            }

            if (suspended) {
                return enabledWhileSuspended;
            }

            return enabled;
        } catch (IllegalArgumentException re) {
            throw re;
        }

    }

    public synchronized static boolean isEnabled() {
        try {
            // Unlike isRunning, suspension is ignored here: a suspended manager with enabled set
            // still reports true.
            if (!initialized) {
                return false;
            }
            if (!enabled) {
                return false;
            }
            return true;
        } catch (IllegalArgumentException re) {
            throw re;
        }

    }

    public synchronized static boolean isActive() {
        try {
            // Unlike the other checks, this ignores initialized and suspended; either flag alone
            // makes it true, for example enabled false with enabledWhileSuspended true gives true.
            if (!enabled && !enabledWhileSuspended) {
                return false;
            }
            return true;
        } catch (IllegalArgumentException re) {
            throw re;
        }

    }

    public static boolean isConfigured() {
        // Unsynchronized read of the flag that setup takes from the module's native answer; false
        // until setup gets that far.
        return configured;
    }

    // Activation related

    public static void enableCapture() {
        // Takes effect on the next callHooked, which checks this flag before touching the call
        // count.
        captureEnabled = true;
    }

    public static void disableCapture() {
        captureEnabled = false;
    }

    public static boolean hasListeners() {
        try {
            // True only while at least one hooked call is in progress; none in progress gives false.
            return callDepth.count() > 0;
        } catch (IllegalArgumentException re) {
            throw re;
        }

    }

    private static boolean isUnsupported() {
        return false;
    }

    private static boolean loadBundle(Context context, AppContext appContext) {
        // bundleLoadAttempted marks that an attempt was made, bundleLoaded whether it succeeded, so a failed load
        // is never retried.
        if (bundleLoadAttempted) {
            return bundleLoaded;
        }
        bundleLoadAttempted = true;
        // On API 21 and later, a true isSupportedVersion ends the attempt with false;
        // bundleLoadAttempted is already set, so every later call also gets false.
        if (isLollipopOrLater()) {
            if (isSupportedVersion(appContext)) {
                return false;
            }
        }
        if (isUnsupported()) {
            appContext.getErrorReporter().report(strings[60], strings[80], Build.BRAND + strings[92] + Build.MODEL);
            return false;
        }
        List<String> candidates = new ArrayList<>();
        // Disk writes are allowed for this thread while the jar and bundle files are written; the
        // outer finally restores the saved policy on every return path.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (isLollipopOrLater()) {
                // The module class comes from a jar built from an encoded table entry; a null
                // result means the class could not be loaded, and the attempt ends.
                moduleClass = loadClassFromJar(context, strings[73], strings[69]);
                if (moduleClass == null) {
                    return false;
                }
                ClassChecker classChecker = new ClassChecker(moduleClass, appContext);
                module = classChecker;
                // ARM-only or x86 devices get an x86-specific candidate first, but only on x86,
                // then a general one. A 64-bit or ARM64 device follows the same pattern with an
                // ARM64 candidate first. Any other ABI is reported and fails.
                if (DeviceUtils.isArmOnlyAbi() || DeviceUtils.isX86()) {
                    if (DeviceUtils.isX86()) {
                        String bundle;
                        // The candidate is picked by runtime level: Oreo or later, then
                        // Marshmallow, then Nougat, else the remaining default.
                        if (classChecker.isOreoOrLater()) {
                            bundle = strings[64];
                        } else if (isMarshmallow()) {
                            bundle = strings[70];
                        } else if (isNougat()) {
                            bundle = strings[59];
                        } else {
                            bundle = strings[89];
                        }
                        // Zero-length entries are skipped, so the list can end up with zero, one
                        // or two candidates.
                        if (bundle.length() > 0) {
                            candidates.add(bundle);
                        }
                    }
                    String bundle;
                    if (classChecker.isOreoOrLater()) {
                        bundle = strings[88];
                    } else if (isMarshmallow()) {
                        bundle = strings[77];
                    } else if (isNougat()) {
                        bundle = strings[65];
                    } else {
                        bundle = strings[56];
                    }
                    if (bundle.length() > 0) {
                        candidates.add(bundle);
                    }
                } else if (DeviceUtils.is64Bit() || DeviceUtils.isArm64()) {
                    if (DeviceUtils.isArm64()) {
                        String bundle;
                        if (classChecker.isOreoOrLater()) {
                            bundle = strings[82];
                        } else if (isMarshmallow()) {
                            bundle = strings[83];
                        } else if (isNougat()) {
                            bundle = strings[62];
                        } else {
                            bundle = strings[72];
                        }
                        if (bundle.length() > 0) {
                            candidates.add(bundle);
                        }
                    }
                    String bundle;
                    if (classChecker.isOreoOrLater()) {
                        bundle = strings[67];
                    } else if (isMarshmallow()) {
                        bundle = strings[84];
                    } else if (isNougat()) {
                        bundle = strings[68];
                    } else {
                        bundle = strings[61];
                    }
                    if (bundle.length() > 0) {
                        candidates.add(bundle);
                    }
                } else {
                    appContext.getErrorReporter().report(strings[71], strings[90], DeviceUtils.getCpuAbi());
                    return false;
                }
            } else {
                // Before API 21, a different jar and a ClassHandler are used, and each supported
                // ABI contributes exactly one candidate.
                moduleClass = loadClassFromJar(context, strings[87], strings[86]);
                if (moduleClass == null) {
                    return false;
                }
                module = new ClassHandler(moduleClass, appContext);
                if (DeviceUtils.isArmOnlyAbi()) {
                    candidates.add(strings[81]);
                } else if (DeviceUtils.is64Bit()) {
                    candidates.add(strings[79]);
                } else {
                    appContext.getErrorReporter().report(strings[63], strings[75], DeviceUtils.getCpuAbi());
                    return false;
                }
            }
            // The list can only be empty here when every chosen table entry has zero length.
            if (candidates.isEmpty()) {
                appContext.getErrorReporter().report(strings[54], strings[94], DeviceUtils.getCpuAbi());
                return false;
            }

            // One fixed file in the app's files directory is reused for each candidate; the
            // finally below deletes it whatever the outcome.
            File apptimizeBundleFile = new File(context.getFilesDir().getPath(), strings[55]);
            try {
                // Try each candidate bundle in turn; only the last failure is reported.
                for (int index = 0; index < candidates.size(); ++index) {
                    // Each pass overwrites the file with the decoded bytes of the next candidate
                    // and closes it before the module is pointed at it.
                    try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(apptimizeBundleFile))) {
                        fos.write(StringCodec.decode(candidates.get(index)));
                    }
                    CacheFlusher.flush(appContext);
                    try {
                        // The module's static setter takes the file path, and the first candidate
                        // it accepts marks the bundle loaded. For example, with two candidates, a
                        // failure on index 0 moves on to index 1, and a failure there is rethrown
                        // to the handler below.
                        Method setBundleMethod = moduleClass.getMethod(strings[58], String.class);
                        setBundleMethod.invoke(null, apptimizeBundleFile.getAbsolutePath());
                        bundleLoaded = true;
                        return bundleLoaded;
                    } catch (InvocationTargetException t) {
                        if (index == candidates.size() - 1) {
                            throw t;
                        }
                    }
                }
            } catch (IOException e) {
                // Each failure type is reported separately and then falls through to return false;
                // because the attempt flag is set, bundleLoaded stays false for the rest of the
                // process.
                appContext.getErrorReporter().report(strings[74], strings[57] + e.getClass().getName() + strings[85], Utils.stackTraceToString(e));
            } catch (NoSuchMethodException e) {
                appContext.getErrorReporter().report(strings[66], strings[93], Utils.stackTraceToString(e));
            } catch (IllegalAccessException e) {
                appContext.getErrorReporter().report(strings[53], strings[78], Utils.stackTraceToString(e));
            } catch (InvocationTargetException e) {
                appContext.getErrorReporter().report(strings[91], strings[76], Utils.stackTraceToString(e));
            } finally {
                apptimizeBundleFile.delete();
            }
            return false;
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public static synchronized boolean initialize(Context context,
                                                  AppContext appContext, boolean insiderMode) {
        // On API 21 and later, initialization is refused when ApptimizeConfig.active is set. No bundle
        // is loaded and false is returned.
        if (isLollipopOrLater() && ApptimizeConfig.active) {
            return false;
        }

        // Loads a fixed set of classes by name before any hook is placed; failures here do not
        // stop initialization.
        preloadClasses();

        // Each stage depends on the previous one: the bundle provides the module, the
        // module must be installed before hooks can be verified, and initialized is set only
        // if every stage passes.
        if (!loadBundle(context, appContext)) {
            Logger.info(
                    strings[33],
                    strings[30]);
            return false;
        }

        // insiderMode is handed straight to the module's install.
        if (!module.install(insiderMode)) {
            Logger.info(
                    strings[29],
                    strings[34]);
            return false;
        }

        if (!verifyHooks()) {
            Logger.info(
                    strings[35],
                    strings[28]);
            return false;
        }

        if (!module.verify()) {
            Logger.info(
                    strings[31],
                    strings[32]);
            return false;
        }

        // Set before HookSetup.onInitialized, so code reached from that call sees isRunning follow
        // the enable flags instead of reporting false.
        initialized = true;

        HookSetup.onInitialized();
        return true;
    }

    private static void preloadClasses() {
        // A single catch surrounds all the lookups, so the first class that fails to load silently
        // skips every lookup after it.
        try {
            Class.forName(strings[14]);
            Class.forName(strings[7]);
            Class.forName(strings[11]);
            Class.forName(strings[13]);
            Class.forName(strings[18]);
            Class.forName(strings[20]);
            Class.forName(strings[21]);
            Class.forName(strings[15]);
            Class.forName(strings[16]);
            Class.forName(strings[5]);

            Class.forName(strings[1]);
            Class.forName(strings[8]);
            Class.forName(strings[2]);
            Class.forName(strings[22]);
            Class.forName(strings[6]);
            Class.forName(strings[12]);

            Class.forName(strings[24]);
            Class.forName(strings[4]);
            Class.forName(strings[25]);
            Class.forName(strings[17]);
            Class.forName(strings[9]);
            Class.forName(strings[0]);
            Class.forName(strings[10]);

            Class.forName(strings[3]);
            Class.forName(strings[23]);
            Class.forName(strings[19]);
        } catch (Exception unused) {
        }
    }

    /**
     * When isRunning is false, or throws, probeCalled is cleared. On API 21 and later, a GC is also
     * requested first.
     */
    static void gcIfNeeded() {
        try {
            if (!isRunning()) {
                // Throwing here sends the not-running case into the same handler as a failure
                // inside isRunning.
                throw new Exception();
            }
        } catch (Exception unused) {
            if (isLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }
            probeCalled = false;
        }
    }

    private static boolean verifyHooks() {
        try {
            // the probe method is looked up by its name
            Method probeMethod =
                    ProbeTarget.class.getDeclaredMethod(
                            "a", String.class);
            // arg_count 1 matches the probe's single String parameter; the calendar probes below
            // pass 0, and all three are registered with static_hook false.
            registerListener(probeMethod, new ProbeListener(), 1, false);

            // Calls the now-hooked probe so that its listener gets a chance to fire.
            ProbeTarget.callProbe(strings[108]);

            boolean hookCalendarArgs = true;
            if (!isNougatOrLater()) {
                // Before API 24, a no-argument GregorianCalendar method named by the table is
                // hooked, and setGregorianChange on a fresh calendar serves as the trigger.
                Method method =
                        GregorianCalendar.class.getDeclaredMethod(
                                strings[106]);
                registerListener(method, new CalendarProbeListener(), 0, false);

                GregorianCalendar cal = new GregorianCalendar();

                cal.setGregorianChange(new Date());

                // On releases before API 24, the two-argument calendar probe runs only when
                // Listener.halt is set; the first calendar probe does not change it. From API
                // 24 on, it always runs.
                hookCalendarArgs = Listener.halt;
            }

            if (hookCalendarArgs) {
                Method argsProbeMethod =
                        GregorianCalendar.class.getDeclaredMethod(
                                strings[107],
                                new Class<?>[]{int.class, int.class});

                Method triggerMethod =
                        GregorianCalendar.class.getDeclaredMethod(
                                strings[105]);

                if (argsProbeMethod != null && triggerMethod != null) {
                    registerListener(argsProbeMethod, new CalendarArgsProbeListener(), 0, false);

                    try {
                        triggerMethod.invoke(new GregorianCalendar(), new Object[0]);
                    } catch (Exception unused) {
                        // the call only has to reach the hook
                    }
                }
            }
        } catch (NoSuchMethodException unused) {
            // A missing probe or calendar method means the hooks cannot be checked, so
            // verification fails.
            return false;
        }
        // Success depends on the flags probeCalled and calendarProbeCalled, which only the probe listeners and
        // gcIfNeeded change. A probe that never fires leaves them unchanged.
        return probeCalled && calendarProbeCalled;
    }

    public static synchronized void setup(
            AppContext appContext, Context context, String version) {
        // One attempt per process: a second call returns at once, even if the first one stopped
        // early.
        if (setupAttempted) {
            return;
        }

        setupAttempted = true;

        // Below API 9, setup ends here, and since setupAttempted is already set it is never
        // retried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }

        if (!loadBundle(context, appContext)) {
            return;
        }
        // Shares the once-per-process loadBundle result with initialize, so whichever runs first
        // does the work and the other reuses its outcome.
        configured = callNativeFlag(appContext, version);
    }

    private static boolean callNativeFlag(AppContext appContext, String version) {
        // Calls a static one-String method on the module class with the version and unboxes its
        // Boolean result. Any reflective failure is reported and yields false, which leaves
        // configured false.
        try {
            Method method =
                    moduleClass.getMethod(strings[52],
                            new Class[]{String.class});

            boolean flag =
                    ((Boolean)
                            method.invoke(null, new Object[]{version}))
                            .booleanValue();
            Logger.info(
                    strings[50],
                    strings[48]
                            + flag
                            + strings[46]
                            + version);
            return flag;
        } catch (NoSuchMethodException ex) {
            appContext.getErrorReporter()
                    .report(strings[51],
                            strings[45],
                            Utils.stackTraceToString(ex));
        } catch (IllegalAccessException ex) {
            appContext.getErrorReporter()
                    .report(strings[49],
                            strings[44],
                            Utils.stackTraceToString(ex));
        } catch (InvocationTargetException ex) {
            appContext.getErrorReporter()
                    .report(strings[47],
                            strings[43],
                            Utils.stackTraceToString(ex));
        }
        return false;
    }

    public static void reset() {
        // Passes -1 to the module through setLevel, under the same ApptimizeConfig.enabled gate.
        setLevel(-1);
    }

    public static void setLevel(int level) {
        // Does nothing unless ApptimizeConfig.enabled is set. Any reflective failure is only logged at
        // debug level.
        if (ApptimizeConfig.enabled) {
            Logger.debug(
                    strings[37],
                    strings[38]);
            // Any exception is caught below and only logged, including one that arises when
            // moduleClass is still unset.
            try {
                Method method =
                        moduleClass.getMethod(strings[36],
                                new Class[]{int.class});

                method.invoke(null, new Object[]{Integer.valueOf(level)});
            } catch (Exception ex) {
                Logger.debug(
                        strings[40],
                        strings[39]
                                + ex);
            }
        }
    }

    static synchronized void registerListener(
            Method m, Listener listener, int arg_count, boolean static_hook) {
        int counter = Listener.counter;
        if (counter == 0) {
            // The module hook is placed only for a method absent from both maps, so a method that
            // already has a replacement is not hooked a second time.
            if (!listeners.containsKey(m)) {
                if (!replacements.containsKey(m)) {
                    // module must already be set by loadBundle; arg_count and static_hook are
                    // passed to it unchanged.
                    module.hook(m, arg_count, static_hook);
                }
                listeners.put(m, new CopyOnWriteArrayList());
            }
            // There is no duplicate check: the same listener added twice runs twice per dispatch.
            listeners.get(m).add(listener);
            return;
        }
        Logger.toggle = !Logger.toggle;
    }

    public static synchronized void addHook(Method m, Listener listener) {
        // Registration is silently skipped while not running, so hooks added before initialize
        // succeeds are dropped, not queued.
        if (!isRunning()) {
            return;
        }
        registerListener(m, listener, 0, false);
    }

    public static synchronized void addHookWithArgs(
            Method m, Listener listener) {
        if (!isRunning()) {
            return;
        }
        Class[] types = m.getParameterTypes();
        // Methods with more than seven parameters are rejected. For example, a four-parameter
        // method registers with arg_count 4, while addHook always passes 0.
        if (types.length > 7) {
            throw new IllegalArgumentException(
                    strings[104]);
        }
        registerListener(m, listener, types.length, false);
    }

    public static synchronized void addHookIfAbsent(
            Method m, Listener listener) {
        // Only the listener map is checked, so a method that has just a replacement still gets
        // this listener; the lock covers both the check and the add.
        if (!listeners.containsKey(m)) {
            addHook(m, listener);
        }
    }

    public static synchronized void addSizedHookIfAbsent(
            Method m, Listener listener) {
        if (!listeners.containsKey(m)) {
            addHookWithArgs(m, listener);
        }
    }

    public static boolean hookMethod(Listener listener,
                                     Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        // A true result does not prove a hook was added, since addHookWithArgs returns quietly
        // when not running. The too-many-parameters IllegalArgumentException is not caught here
        // and propagates.
        try {
            addHookWithArgs(ReflectionUtils.findMethod(clazz, methodName, parameterTypes), listener);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    public static void hookMethodsInHierarchy(
            Class<?> clazz, String name, Listener listener) {
        // Recursion walks from clazz up through each superclass until getSuperclass gives null. It
        // hooks every declared method with this name, overloads included, and addHookIfAbsent
        // skips methods already in the listener map.
        if (clazz == null) {
            return;
        }
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                addHookIfAbsent(m, listener);
            }
            // halt ends only the scan of this class; the recursive call below still visits the
            // superclass.
            if (Listener.halt) {
                break;
            }
        }
        hookMethodsInHierarchy(clazz.getSuperclass(), name, listener);
    }

    static synchronized void replaceMethod(Method m, MethodReplacement replacement) {
        int counter = Listener.counter;
        // The module hooks a method only once, the first time it appears in either map. A
        // method that already has listeners keeps its existing hook and just gains a replacement.
        if (counter == 0 && !replacements.containsKey(m) && !listeners.containsKey(m)) {
            module.hook(m, 0, false);
        }
        // A later call for the same method overwrites its earlier replacement.
        replacements.put(m, replacement);
        if (Logger.toggle) {
            Listener.counter = counter + 1;
        }
    }

    public static Object callHooked(Object object, Method method,
                                    Object default_value, Object... args) {
        if (captureEnabled) {
            // With capture on, View receivers skip both the call count and BuildFlags.call, and
            // default_value comes back as is.
            if (object instanceof View) {
                return default_value;
            }
        }

        try {
            // The count covers the whole call, nested hooked calls included, so hasListeners stays
            // true while it runs; the finally keeps the count balanced when the call throws.
            callDepth.enter();

            // A ReflectiveCall bundling the method, receiver, default and arguments is handed to
            // BuildFlags.call, and its result is what the hooked call returns.
            return BuildFlags.call(strings[109],
                    default_value, new ReflectiveCall(
                            method, object, default_value, args));
        } finally {
            callDepth.exit();
        }
    }

    static Object dispatch(Object object, Method method,
                                   Object default_value, Object[] args) {
        MethodReplacement replacement;
        CopyOnWriteArrayList<Listener> methodListeners;
        // Only the two lookups hold the class lock, so replacements and listeners run without it
        // and a concurrent registration does not wait on them.
        synchronized (HookManager.class) {
            replacement = replacements.get(method);
            methodListeners = listeners.get(method);
        }
        if (replacement != null) {
            // A replacement wins outright: listeners for the same method do not run, and its
            // result is returned in place of default_value.
            return replacement.replace(method, object, default_value);
        }

        if (methodListeners != null) {
            for (Listener listener : methodListeners) {
                // Listeners see the arguments but cannot change the result; without a replacement
                // the call returns default_value. Listener.halt, checked after each listener,
                // skips the ones that remain.
                listener.onCall(method, object, args, default_value);
                if (Listener.halt) {
                    break;
                }
            }
        }

        return default_value;
    }

    static boolean isLollipopOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    static boolean isSupportedVersion(AppContext context) {
        // Above API 26 the result is always true. From API 23 to 26 it is true when the
        // Build.VERSION field named by the table is non-zero or cannot be read, and below 23 it is
        // false. For example, API 28 gives true and API 22 gives false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                int framework_version;
                framework_version =
                        Build.VERSION.class.getField(strings[95])
                                .getInt(null);
                if (framework_version != 0) {
                    return true;
                }
            } catch (Exception ignored) {
                return true;
            }
        }
        return false;
    }

    static boolean isMarshmallow() {
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.M);
    }

    static boolean isNougat() {
        // Matches API 24 and 25 only.
        return ((Build.VERSION.SDK_INT == Build.VERSION_CODES.N) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1));
    }

    static boolean isNougatOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    private static Class<?> loadClassFromJar(
            Context context, String bundle, String key) {
        // Decodes bundle into class bytes and stores them as the single entry of a jar in the
        // cache directory, with key in the file name. A class loader is then built over that jar
        // reflectively and asked for a class by name.
        try {
            byte[] code = StringCodec.decode(bundle);
            File file =
                    new File(
                            context.getCacheDir(),
                            strings[99]
                                    + key
                                    + strings[101]);

            Object loader;
            if (Listener.counter != 0) {
                loader = file;
            } else {
                // An existing jar with this name is reused without being rewritten, so whatever
                // bytes it already holds are what get loaded.
                if (!file.exists()) {
                    // The jar is written to a temp file and renamed into place only after its
                    // stream closes, so a partly written jar does not sit under the final name.
                    File temp =
                            File.createTempFile(strings[100],
                                    strings[97], context.getCacheDir());

                    try (JarOutputStream jar_file =
                            new JarOutputStream(new FileOutputStream(temp))) {
                        JarEntry entry =
                                new JarEntry(strings[103]);
                        jar_file.putNextEntry(entry);

                        jar_file.write(code);
                        jar_file.closeEntry();
                    }

                    temp.renameTo(file);
                }

                Class<?> loaderClass =
                        Class.forName(strings[96]);
                Constructor<?> constructor =
                        loaderClass.getConstructor(String.class, String.class,
                                String.class, ClassLoader.class);
                // The loader gets the jar path, the cache directory path, null, and this class's
                // own loader as the last argument.
                loader =
                        constructor.newInstance(file.getPath(), context
                                        .getCacheDir().getAbsolutePath(), null,
                                HookManager.class.getClassLoader());
            }
            Method load = loader.getClass().getMethod(strings[102],
                    String.class);

            return (Class<?>) load.invoke(loader,
                    strings[98]);
        } catch (ClassNotFoundException ignored) {
            // Each checked reflective or IO failure maps to null, which loadBundle treats as a
            // failed load.
            return null;
        } catch (InvocationTargetException ex) {
            return null;
        } catch (InstantiationException ex) {
            return null;
        } catch (NoSuchMethodException ex) {
            return null;
        } catch (IllegalAccessException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }
}

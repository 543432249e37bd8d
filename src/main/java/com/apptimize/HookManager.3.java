package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Central registry for method hooks. It keeps per-method listener lists and replacements, and
 * routes hooked calls through the dispatcher. Every mutation of the two maps happens under the
 * class lock.
 */
public class HookManager {
    private static boolean initialized;

    private static boolean configured;

    private static volatile boolean capturing;

    private static final EventQueue2 eventCounter;

    private static Map<Method, CopyOnWriteArrayList<Listener>> listeners;

    private static Map<Method, MethodReplacement> replacements;

    private static Class<?> moduleClass;

    private static Dispatcher2 dispatcher;

    private static boolean checked;

    private static boolean checked3;

    private static boolean checked2;

    static boolean ready;

    static boolean enabled;

    private static final String[] strings;

    public static synchronized boolean initialize(Context context,
                                                  AppContext g, boolean insiderMode) {
        // On API 21 and later, initialization is refused when SdkConfig.active is set. No bundle
        // is loaded and false is returned.
        if (isLollipopOrLater() && SdkConfig.active) {
            return false;
        }

        // Classes are loaded up front so that resolving them later does not happen from inside a
        // hooked call. A failure stops the remaining loads but is otherwise ignored.
        preloadClasses();

        // Each stage depends on the previous one: the bundle provides the dispatcher, the
        // dispatcher must be installed before hooks can be verified, and initialized is set only
        // if every stage passes.
        if (!loadBundle(context, g)) {
            Logger.info(
                    strings[33],
                    strings[30]);
            return false;
        }

        if (!dispatcher.install(insiderMode)) {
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

        if (!dispatcher.verify()) {
            Logger.info(
                    strings[31],
                    strings[32]);
            return false;
        }

        HookSetup.onInitialized();

        initialized = true;
        return true;
    }

    private static void preloadClasses() {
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
     * When isRunning is false, or throws, ready is cleared. On API 21 and later, a GC is also
     * requested first.
     */
    static void gcIfNeeded() {
        try {
            if (!isRunning()) {
                throw new Exception();
            }
        } catch (Exception unused) {
            if (isLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }
            ready = false;
        }
    }

    private static boolean verifyHooks() {
        try {
            // the probe method is looked up by its name
            Method am =
                    ProbeTarget.class.getDeclaredMethod(
                            "a", String.class);
            registerListener(am, new ProbeListener(), 1, false);

            ProbeTarget.callProbe(strings[108]);

            boolean hookCalendarArgs = true;
            if (!isNougatOrLater()) {
                Method method =
                        GregorianCalendar.class.getDeclaredMethod(
                                strings[106]);
                registerListener(method, new CalendarProbeListener(), 0, false);

                GregorianCalendar cal = new GregorianCalendar();

                cal.setGregorianChange(new Date());

                // On releases before API 24, the result of the first calendar probe
                // (Listener.halt) decides whether the two-argument calendar probe runs. From API
                // 24 on, it always runs.
                hookCalendarArgs = Listener.halt;
            }

            if (hookCalendarArgs) {
                Method method3 =
                        GregorianCalendar.class.getDeclaredMethod(
                                strings[107],
                                new Class<?>[]{int.class, int.class});

                Method method2 =
                        GregorianCalendar.class.getDeclaredMethod(
                                strings[105]);

                // getDeclaredMethod throws rather than returning null, so this check is defensive.
                // Lookup failures already lead to the NoSuchMethodException branch.
                if (method3 != null && method2 != null) {
                    registerListener(method3, new CalendarArgsProbeListener(), 0, false);

                    try {
                        // Only reaching the hook matters here, so exceptions from the target are
                        // swallowed.
                        method2.invoke(new GregorianCalendar(), new Object[0]);
                    } catch (Exception unused) {
                        // the call only has to reach the hook
                    }
                }
            }
        } catch (NoSuchMethodException unused) {
            return false;
        }
        // Success depends on the flags ready and enabled, which only the probe listeners and
        // gcIfNeeded change. A probe that never fires leaves them unchanged.
        return ready && enabled;
    }

    public static synchronized void setup(
            AppContext g, Context context, String version) {
        // Setup runs at most once per process, even if it returns early because of the SDK level
        // or a bundle load failure.
        if (checked) {
            return;
        }

        checked = true;

        if (Build.VERSION.SDK_INT < 9) {
            return;
        }

        if (!loadBundle(context, g)) {
            return;
        }
        // A reflective failure is reported through the context's reporter and leaves configured
        // false.
        configured = callNativeFlag(g, version);
    }

    private static boolean callNativeFlag(AppContext g, String k) {
        try {
            Method method =
                    moduleClass.getMethod(strings[52],
                            new Class[]{String.class});

            boolean flag =
                    ((Boolean)
                            method.invoke(null, new Object[]{k}))
                            .booleanValue();
            Logger.info(
                    strings[50],
                    strings[48]
                            + flag
                            + strings[46]
                            + k);
            return flag;
        } catch (NoSuchMethodException ex) {
            g.getReporter()
                    .report(strings[51],
                            strings[45],
                            Utils.stackTraceToString(ex));
        } catch (IllegalAccessException ex) {
            g.getReporter()
                    .report(strings[49],
                            strings[44],
                            Utils.stackTraceToString(ex));
        } catch (InvocationTargetException ex) {
            g.getReporter()
                    .report(strings[47],
                            strings[43],
                            Utils.stackTraceToString(ex));
        }
        return false;
    }

    public static void reset() {
        // A level of -1 is passed to the loaded module's setter.
        setLevel(-1);
    }

    public static void setLevel(int level) {
        // Does nothing unless SdkConfig.enabled is set. Any reflective failure is only logged at
        // debug level.
        if (SdkConfig.enabled) {
            Logger.debug(
                    strings[37],
                    strings[38]);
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
        // Registration only proceeds while Listener.counter is zero. Otherwise the call only flips
        // Logger.toggle and the listener is dropped.
        int counter = Listener.counter;
        if (counter == 0) {
            // The hook is installed only when the method is in neither map. If a replacement
            // already installed it, hooking again is skipped, but a listener list is still
            // created.
            if (!listeners.containsKey(m)) {
                if (!replacements.containsKey(m)) {
                    dispatcher.hook(m, arg_count, static_hook);
                }
                listeners.put(m, new CopyOnWriteArrayList());
            }
            listeners.get(m).add(listener);
            return;
        }
        Logger.toggle = !Logger.toggle;
    }

    public static synchronized void addHook(Method m, Listener listener) {
        // Hooks are silently ignored while isRunning is false.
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
        // Hooks with arguments support at most seven parameters. More than that throws before
        // anything is registered.
        if (types.length > 7) {
            throw new IllegalArgumentException(
                    strings[104]);
        }
        registerListener(m, listener, types.length, false);
    }

    public static synchronized void addHookIfAbsent(
            Method m, Listener listener) {
        // The containsKey check and addHook run under the same lock, so two threads cannot both
        // add the first listener for one method.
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
                                     Class<?> clazz, String method, Class<?>... args) {
        try {
            addHookWithArgs(ReflectionUtils.findMethod(clazz, method, args), listener);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    /**
     * Walks from the given class up through every superclass until getSuperclass returns null,
     * adding a listener to each declared method with a matching name. Methods already hooked are
     * left alone.
     */
    public static void hookMethodsInHierarchy(
            Class<?> listener, String clazz, Listener method) {
        if (listener == null) {
            return;
        }
        for (Method m : listener.getDeclaredMethods()) {
            if (m.getName().equals(clazz)) {
                addHookIfAbsent(m, method);
            }
            // Listener.halt stops the scan of the current class only. Recursion into the
            // superclass still happens.
            if (Listener.halt) {
                break;
            }
        }
        hookMethodsInHierarchy(listener.getSuperclass(), clazz, method);
    }

    static synchronized void replaceMethod(Method m, MethodReplacement replacement) {
        int counter = Listener.counter;
        // The dispatcher hooks a method only once, the first time it appears in either map. A
        // method that already has listeners keeps its existing hook and just gains a replacement.
        if (counter == 0 && !replacements.containsKey(m) && !listeners.containsKey(m)) {
            dispatcher.hook(m, 0, false);
        }
        replacements.put(m, replacement);
        if (Logger.toggle) {
            // The counter grows only while Logger.toggle is set. Once it is nonzero,
            // registerListener stops adding listeners and loadClassFromJar skips writing the jar.
            Listener.counter = counter + 1;
        }
    }

    public static Object callHooked(Object object, Method method,
                                    Object default_value, Object... args) {
        // While capturing, calls on View objects bypass hooks entirely and return default_value.
        if (capturing) {
            if (object instanceof View) {
                return default_value;
            }
        }

        try {
            // The enter/exit pair is balanced by finally, so the event count is restored even when
            // the call throws.
            eventCounter.enter();

            Object local = BuildFlags.call(strings[109],
                    default_value, new ReflectiveCall(
                            method, object, default_value, args));

            return local;
        } finally {
            eventCounter.exit();
        }
    }

    private static Object dispatch(Object object, Method method,
                                   Object default_value, Object[] args) {
        MethodReplacement replacement;
        CopyOnWriteArrayList<Listener> array;
        // The maps are read under the class lock, but the listener loop runs outside it.
        // CopyOnWriteArrayList lets other threads register listeners while iteration is in
        // progress without a ConcurrentModificationException.
        synchronized (HookManager.class) {
            replacement = replacements.get(method);
            array = listeners.get(method);
        }
        if (replacement != null) {
            // A replacement takes precedence over listeners. When one is registered, listeners for
            // the same method are never called and its return value is used instead of
            // default_value.
            return replacement.replace(method, object, default_value);
        }

        if (array != null) {
            for (Listener listener : array) {
                listener.onCall(method, object, args, default_value);
                if (Listener.halt) {
                    break;
                }
            }
        }

        return default_value;
    }

    static boolean isLollipopOrLater() {
        return (Build.VERSION.SDK_INT >= 21);
    }

    static boolean isSupportedVersion(AppContext context) {
        // API levels above 26 are always supported. For 23 to 26, support depends on a nonzero
        // Build.VERSION field read by reflection, and a failed lookup also counts as supported.
        // Below 23, support is always denied.
        if (Build.VERSION.SDK_INT > 26) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 23) {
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
        return (Build.VERSION.SDK_INT == 23);
    }

    static boolean isNougat() {
        return ((Build.VERSION.SDK_INT == 24) || (Build.VERSION.SDK_INT == 25));
    }

    static boolean isNougatOrLater() {
        return (Build.VERSION.SDK_INT >= 24);
    }

    private static Class<?> loadClassFromJar(
            Context context, String bundle, String key) {
        try {
            byte[] code = StringCodec.decode(bundle);
            File file =
                    new File(
                            context.getCacheDir(),
                            strings[99]
                                    + key
                                    + strings[101]);

            Object loader;
            // When Listener.counter is nonzero, the File itself is used as the loader, so the
            // reflective load lookup runs on File.
            if (Listener.counter != 0) {
                loader = file;
            } else {
                // The jar is cached by key in the cache directory. It is written to a temporary
                // file and then renamed, so a partly written jar is never found under the final
                // name. An existing file is reused as is.
                if (!file.exists()) {
                    File temp =
                            File.createTempFile(strings[100],
                                    strings[97], context.getCacheDir());

                    JarOutputStream jar_file =
                            new JarOutputStream(new FileOutputStream(temp));
                    JarEntry entry =
                            new JarEntry(strings[103]);
                    jar_file.putNextEntry(entry);

                    jar_file.write(code);
                    jar_file.closeEntry();
                    jar_file.close();

                    temp.renameTo(file);
                }

                Class<?> ClassLoader =
                        Class.forName(strings[96]);
                Constructor<?> constructor =
                        ClassLoader.getConstructor(String.class, String.class,
                                String.class, ClassLoader.class);
                // The class loader is created reflectively with the cache directory as its
                // optimized-output directory and this class's loader as its parent.
                loader =
                        constructor.newInstance(file.getPath(), context
                                        .getCacheDir().getAbsolutePath(), null,
                                HookManager.class.getClassLoader());
            }
            Method load = loader.getClass().getMethod(strings[102],
                    String.class);

            Class<?> result =
                    (Class<?>)
                            load.invoke(loader,
                                    strings[98]);

            return result;
        } catch (ClassNotFoundException ignored) {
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

/*
 * Hooks lifecycle methods of fragment classes through HookManager and passes each hooked call on
 * to the registered LifecycleObservers. The constructor loads two classes named in its string
 * table and installs, on each one found, a hook for a method taking an Activity plus CreateHook,
 * StartHook and ResumeHook. registerFragmentHooks adds a view-creation hook per fragment class.
 * Hook objects call back through the static notify bridges. Observers run in registration order on
 * the thread that runs the hooked method.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleObserverRegistry {
    /**
     * The log tag is the simple name of DebugFlags, so log entries appear under that class's name.
     */
    static final String TAG = DebugFlags.class.getSimpleName();

    /**
     * A copy-on-write list lets observers be added while a notify loop is running. Each loop
     * iterates the snapshot taken when it started.
     */
    private List<LifecycleObserver> observers;

    /**
     * Set once the missing-support warning has been logged, so the warning appears at most once
     * per registry.
     */
    private boolean reported;

    public LifecycleObserverRegistry(ClassLoader classLoader) {
        observers = new CopyOnWriteArrayList<LifecycleObserver>();
        reported = false;
        // When HookManager is not running, no hooks are installed, but the registry still accepts
        // observers.
        if (!HookManager.isRunning()) {
            Logger.info(TAG, String.format(strings[1]));
            return;
        }
        String[] classNames = { strings[4], strings[3], };
        boolean registered = false;
        for (String className : classNames) {
            try {
                Class<?> clazz = classLoader.loadClass(className);
                registerHooks(clazz);
                registered = true;
            } catch (ClassNotFoundException e) {
                // A missing class is reported only if no earlier class registered and the name is
                // not strings[0]. After one success, later misses stay silent.
                if (!registered && !className.equals(strings[0]))  {
                    reportMissingSupport();
                    Logger.error(TAG, strings[2]+className, e);
                }
            }
            if (DebugFlags.breakFlag) {
                break;
            }
        }
    }

    /**
     * All four lookups share one try block, so the first missing method skips the rest. For
     * example, if the strings[6] lookup fails, the Activity hook is already in place but the
     * create, start and resume hooks are not added.
     */
    private void registerHooks(Class<?> fragmentClass) {
        try {
            HookManager.addSizedHookIfAbsent(ReflectionUtils.findMethod(
                    fragmentClass, strings[5], Activity.class), new ActivityHook(this));

            HookManager.addHookIfAbsent(ReflectionUtils.findMethod(
                    fragmentClass, strings[6]), new CreateHook(this));

            HookManager.addHookIfAbsent(ReflectionUtils.findMethod(
                    fragmentClass, strings[9]), new StartHook(this));

            HookManager.addHookIfAbsent(ReflectionUtils.findMethod(
                    fragmentClass, strings[8]), new ResumeHook(this));

        } catch (NoSuchMethodException e) {
            reportMissingSupport();
            Logger.debug(TAG, strings[7], e);
        }
    }

    /**
     * Looks up, on the fragment's runtime class, the method that takes a LayoutInflater, a
     * ViewGroup and a Bundle. If it is missing, the failure is logged at debug level and triggers
     * the one-time warning.
     */
    final void registerFragmentHooks(Object fragment) {
        try {
            HookManager.addHookIfAbsent(ReflectionUtils.findMethod(
                    fragment.getClass(), strings[12],
                            LayoutInflater.class, ViewGroup.class, Bundle.class),
                    new ViewCreatedHook(this));
        } catch (NoSuchMethodException e) {
            reportMissingSupport();
            Logger.debug(TAG, strings[11], e);
        }
    }

    private void reportMissingSupport() {
        if (!reported) {
            Logger.warn(TAG, strings[10]);
            reported = true;
        }
    }

    /**
     * An exception thrown by an observer propagates to the hooked call and skips the observers
     * after it. The same holds for the other notify loops.
     */
    private void notifyActivity(final Object fragment, final Activity activity) {
        for (LifecycleObserver observer : observers) {
            observer.onActivity(fragment, activity);
            if (DebugFlags.breakFlag) {
                break;
            }
        }
    }

    private void notifyCreate(final Object fragment) {
        for (LifecycleObserver observer : observers) {
            observer.onCreate(fragment);
            if (DebugFlags.breakFlag) {
                break;
            }
        }
    }

    final void notifyStarted(final Object fragment) {
        for (LifecycleObserver observer : observers) {
            observer.onStart(fragment);
            if (DebugFlags.breakFlag) {
                break;
            }
        }
    }

    final void notifyResumed(final Object fragment) {
        for (LifecycleObserver observer : observers) {
            observer.onResume(fragment);
            if (DebugFlags.breakFlag) {
                break;
            }
        }
    }

    private void notifyViewCreated(final Object fragment,
                                                   final View rootView) {
        for (LifecycleObserver observer : observers) {
            observer.onViewCreated(fragment, rootView);
            if (DebugFlags.breakFlag) {
                break;
            }
        }
    }

    /**
     * Duplicates are kept, so an observer added twice is notified twice per event.
     */
    public void addObserver(LifecycleObserver observer) {
        observers.add(observer);
    }

    /**
     * These static bridges let the hook classes reach the private notify methods. notifyStarted
     * and notifyResumed are package-visible and need no bridge.
     */
    static void notifyActivity(LifecycleObserverRegistry registry, Object fragment, Activity activity) {
        registry.notifyActivity(fragment, activity);
    }

    static void notifyCreate(LifecycleObserverRegistry registry, Object fragment) {
        registry.notifyCreate(fragment);
    }

    static void notifyViewCreated(LifecycleObserverRegistry registry, Object fragment, View view) {
        registry.notifyViewCreated(fragment, view);
    }

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    // XOR-decodes an obfuscated string constant
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles over five values by character position, and each decoded string is
            // interned.
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

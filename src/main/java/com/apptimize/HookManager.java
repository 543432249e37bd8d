package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HookManager {
    private static boolean initialized;
    private static boolean configured;
    private static boolean suspended;
    private static boolean enabled;
    private static boolean enabledWhileSuspended;

    /**
     * Volatile because enableCapture and disableCapture write it without taking the class lock.
     */
    private static volatile boolean captureEnabled;

    private static final HookRegistry hookRegistry;

    private static Map<Method, CopyOnWriteArrayList<Listener>> listenersByMethod;
    private static Dispatcher dispatcher;

    private static boolean hooksInstalled;
    private static boolean hooksRemoved;

    static boolean installAttempted;
    static boolean installFailed;

    private static final String[] strings;

    // Status related

    public static synchronized void suspend() {
        suspended = true;
    }

    public static synchronized void resume() {
        suspended = false;
    }

    /**
     * Not synchronized, so a caller inside a synchronized getter may see the old value until it
     * next takes the class lock.
     */
    public static void setEnabled(boolean state) {
        try {
            enabled = state;
            if (!enabled) {
                // A warning is logged only when turning off; enabling is silent.
                Logger.w(strings[26], strings[27]);
            }
        } catch (IllegalArgumentException re) {
            throw re;
        }

    }

    public static void setEnabledWhileSuspended(boolean state) {
        try {
            enabledWhileSuspended = state;
            if (!enabledWhileSuspended) {
                Logger.w(strings[41], strings[42]);
            }
        } catch (IllegalArgumentException re) {
            throw re;
        }

    }

    // While suspended, the suspended-mode flag decides instead of the normal one.
    public synchronized static boolean isRunning() {
        try {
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

    /**
     * Unlike isRunning, this ignores suspension, so it can be true while isRunning is false.
     */
    public synchronized static boolean isEnabled() {
        try {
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

    /**
     * Unlike isRunning and isEnabled, this ignores initialized and suspended: true if either flag
     * is set, even before initialization.
     */
    public synchronized static boolean isActive() {
        try {
            if (!enabled && !enabledWhileSuspended) {
                return false;
            }
            return true;
        } catch (IllegalArgumentException re) {
            throw re;
        }

    }

    public static boolean isConfigured() {
        return configured;
    }

    // Activation related

    public static void enableCapture() {
        captureEnabled = true;
    }

    public static void disableCapture() {
        captureEnabled = false;
    }

    public static boolean hasListeners() {
        try {
            // True only when the registry holds at least one entry; an empty registry gives false.
            return hookRegistry.count() > 0;
        } catch (IllegalArgumentException re) {
            throw re;
        }

    }

    private static boolean isUnsupported() {
        return false;
    }

}

package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static hook state; loadBundle runs its body at most once per process and later calls return the
 * cached outcome.
 */
public class HookManager {
    private static boolean checked;
    private static final EventQueue2 eventCounter;
    private static Map<Method, CopyOnWriteArrayList<Listener>> listeners;
    private static Class<?> moduleClass;
    private static Dispatcher2 dispatcher;
    private static boolean initialized;
    private static boolean checked3;
    private static boolean checked2;
    static boolean ready;
    static boolean enabled;
    private static final String[] strings;

    private static boolean loadBundle(Context context, AppContext appContext) {
        // checked3 marks that an attempt was made, checked2 whether it succeeded, so a failed load
        // is never retried.
        if (checked3) {
            return checked2;
        }
        // Set before any early return so every failure path below is also cached as false.
        checked3 = true;
        // On Lollipop or later, a version that passes isSupportedVersion returns false here and
        // nothing is written to disk.
        if (isLollipopOrLater()) {
            if (isSupportedVersion(appContext)) {
                return false;
            }
        }
        if (isUnsupported()) {
            appContext.getReporter().report(strings[60], strings[80], Build.BRAND + strings[92] + Build.MODEL);
            return false;
        }
        List<String> processorStrings = new ArrayList<>();
        // Writing the bundle file below is disk I/O; the previous thread policy is restored in the
        // outer finally on every return path.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (isLollipopOrLater()) {
                moduleClass = loadClassFromJar(context, strings[73], strings[69]);
                if (moduleClass == null) {
                    return false;
                }
                ClassChecker classChecker = new ClassChecker(moduleClass, appContext);
                dispatcher = classChecker;
                // x86 devices get an x86 candidate first and then the ARM candidate, so the list
                // can hold two entries tried in that order; ARM-only devices get just the ARM one.
                if (DeviceUtils.isArmOnlyAbi() || DeviceUtils.isX86()) {
                    if (DeviceUtils.isX86()) {
                        String bundle;
                        // The candidate is picked by runtime level: latest version, then
                        // Marshmallow, then Nougat, else the remaining default.
                        if (classChecker.isLatestVersion()) {
                            bundle = strings[64];
                        } else if (isMarshmallow()) {
                            bundle = strings[70];
                        } else if (isNougat()) {
                            bundle = strings[59];
                        } else {
                            bundle = strings[89];
                        }
                        // An empty candidate string is skipped, so a branch may add nothing and
                        // leave the list empty.
                        if (bundle.length() > 0) {
                            processorStrings.add(bundle);
                        }
                    }
                    String bundle;
                    if (classChecker.isLatestVersion()) {
                        bundle = strings[88];
                    } else if (isMarshmallow()) {
                        bundle = strings[77];
                    } else if (isNougat()) {
                        bundle = strings[65];
                    } else {
                        bundle = strings[56];
                    }
                    if (bundle.length() > 0) {
                        processorStrings.add(bundle);
                    }
                } else if (DeviceUtils.is64Bit() || DeviceUtils.isArm64()) {
                    // Same pattern for 64-bit: arm64 adds its own candidate ahead of the generic
                    // 64-bit one.
                    if (DeviceUtils.isArm64()) {
                        String bundle;
                        if (classChecker.isLatestVersion()) {
                            bundle = strings[82];
                        } else if (isMarshmallow()) {
                            bundle = strings[83];
                        } else if (isNougat()) {
                            bundle = strings[62];
                        } else {
                            bundle = strings[72];
                        }
                        if (bundle.length() > 0) {
                            processorStrings.add(bundle);
                        }
                    }
                    String bundle;
                    if (classChecker.isLatestVersion()) {
                        bundle = strings[67];
                    } else if (isMarshmallow()) {
                        bundle = strings[84];
                    } else if (isNougat()) {
                        bundle = strings[68];
                    } else {
                        bundle = strings[61];
                    }
                    if (bundle.length() > 0) {
                        processorStrings.add(bundle);
                    }
                } else {
                    appContext.getReporter().report(strings[71], strings[90], DeviceUtils.getCpuAbi());
                    return false;
                }
            } else {
                moduleClass = loadClassFromJar(context, strings[87], strings[86]);
                if (moduleClass == null) {
                    return false;
                }
                dispatcher = new ClassHandler(moduleClass, appContext);
                // Before Lollipop only one candidate is ever added, chosen by ABI.
                if (DeviceUtils.isArmOnlyAbi()) {
                    processorStrings.add(strings[81]);
                } else if (DeviceUtils.is64Bit()) {
                    processorStrings.add(strings[79]);
                } else {
                    appContext.getReporter().report(strings[63], strings[75], DeviceUtils.getCpuAbi());
                    return false;
                }
            }
            // Reached when every candidate string for this device was empty.
            if (processorStrings.isEmpty()) {
                appContext.getReporter().report(strings[54], strings[94], DeviceUtils.getCpuAbi());
                return false;
            }

            File apptimizeBundleFile = new File(context.getFilesDir().getPath(), strings[55]);
            try {
                // Try each candidate bundle in turn; only the last failure is reported.
                for (int index = 0; index < processorStrings.size(); ++index) {
                    // Each attempt overwrites the same file, so the module only ever sees the
                    // current candidate.
                    OutputStream fos = new BufferedOutputStream(new FileOutputStream(apptimizeBundleFile));
                    fos.write(StringCodec.decode(processorStrings.get(index)));
                    fos.close();
                    // Runs after the write and before the module is pointed at the file path.
                    CacheFlusher.flush(appContext);
                    try {
                        // Invoked with a null receiver, so the looked-up method is expected to be
                        // static.
                        Method setBundleMethod = moduleClass.getMethod(strings[58], String.class);
                        setBundleMethod.invoke(null, apptimizeBundleFile.getAbsolutePath());
                        checked2 = true;
                        return checked2;
                    } catch (InvocationTargetException t) {
                        // A failing candidate that is not the last one is swallowed and the next
                        // is tried; the last failure reaches the outer catch.
                        if (index == processorStrings.size() - 1) {
                            throw t;
                        }
                    }
                }
            } catch (IOException e) {
                // IOException, the missing method, access failure and the last
                // InvocationTargetException are each reported under separate keys, and all fall
                // through to return false.
                appContext.getReporter().report(strings[74], strings[57] + e.getClass().getName() + strings[85], Utils.stackTraceToString(e));
            } catch (NoSuchMethodException e) {
                appContext.getReporter().report(strings[66], strings[93], Utils.stackTraceToString(e));
            } catch (IllegalAccessException e) {
                appContext.getReporter().report(strings[53], strings[78], Utils.stackTraceToString(e));
            } catch (InvocationTargetException e) {
                appContext.getReporter().report(strings[91], strings[76], Utils.stackTraceToString(e));
            } finally {
                // Runs on success too, after the module has been handed the path.
                apptimizeBundleFile.delete();
            }
            return false;
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }
}

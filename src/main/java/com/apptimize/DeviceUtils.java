/*
 * Collects device, process and package facts for the SDK: a device id and display name, CPU ABI
 * classification, process names, the app version and a JSON device summary, plus a
 * signing-certificate check and an app-key check. Labels, log messages and lookup keys come from
 * stringTable, which is decoded once when the class loads. Two results are cached in statics:
 * validSignature, computed under the class lock, and cpuAbi, computed without a lock. checkAppKey
 * blocks its caller until a thread-pool task finishes. Several loops look only at the first
 * element when Apptimize.controlFlag is nonzero.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every method is called on the class and shares the two cached
 * fields.
 */
public class DeviceUtils {
    /**
     * Decoded during class initialization; the static block below reads entries from this array,
     * which works because static initializers run in textual order and this one comes first.
     */
    private static final String[] stringTable = decodeStrings(new String[] {
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
    });
    /**
     * Used as the log tag in every Logger call here.
     */
    public static final String className = DeviceUtils.class.getSimpleName();
    /**
     * Null means not yet computed; once set, true or false is kept for the life of the class.
     */
    private static Boolean validSignature = null;
    /**
     * Null until the first getCpuAbi call; there is no lock, so concurrent first calls may each
     * compute and store the same value.
     */
    private static String cpuAbi = null;

    // Strings are stored encoded; each character is XOR-ed with a value chosen by its position.
    private static String[] decodeStrings(final String[] encoded) {
        // Each string is decoded on its own, and the character index restarts at zero for every
        // string.
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // The key depends only on the position: for example, positions 2 and 7 both use
                // the case for 7 % 5 = 2.
                chars[j] = decodeChar(chars[j], j);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    private static char decodeChar(final char c, final int index) {
        // XOR with the same key reverses itself, so this one function both encodes and decodes;
        // the key cycles with a period of five.
        switch (index % 5) {
            case 0:
                return (char) (c ^ 94);
            case 1:
                return (char) (c ^ 57);
            case 2:
                return (char) (c ^ 17);
            case 3:
                return (char) (c ^ 18);
            default:
                return (char) (c ^ 106);
        }
    }

    /**
     * Tries the stored value first; if there is none, fetchDeviceId receives a setter that writes
     * into the reference, and the result is whatever it holds when fetchDeviceId returns, which is
     * null if nothing was set by then.
     */
    public static String getDeviceId(final Context context, final AppContext appContext) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<String> deviceId = new AtomicReference<String>(null);
        deviceId.set(PreferenceStore.getInstance().getString(applicationContext, stringTable[13], null));
        if (deviceId.get() == null) {
            PreferenceStore.getInstance().fetchDeviceId(applicationContext, new StringReferenceSetter(deviceId));
        }
        return deviceId.get();
    }

    /**
     * Compares Looper identity, so this is true only on the thread that owns the main looper.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * The class lock makes the check run at most once, even when threads race on the first call.
     */
    public static synchronized boolean isSignatureValid(final Context context, final AppContext appContext) {
        if (DeviceUtils.validSignature == null) {
            DeviceUtils.validSignature = checkSignature(context, appContext);
        }
        return DeviceUtils.validSignature;
    }

    private static boolean checkSignature(final Context context, final AppContext appContext) {
        // When set, the loop below inspects only the first signature.
        final boolean stopEarly = Apptimize.controlFlag != 0;
        // 0x2 is ApplicationInfo.FLAG_DEBUGGABLE, so debuggable builds pass without any
        // certificate being read.
        if ((context.getApplicationInfo().flags & 0x2) != 0x0) {
            return true;
        }
        final PackageInfo packageInfo;
        try {
            // 64 is PackageManager.GET_SIGNATURES, which makes packageInfo.signatures populated.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
        } catch (PackageManager.NameNotFoundException ex) {
            // A missing package yields false, and that false is cached by isSignatureValid.
            Logger.error(DeviceUtils.className, stringTable[7], ex);
            return false;
        }

        try {
            // If no factory exists for this type, the outer catch returns false.
            final CertificateFactory instance = CertificateFactory.getInstance(stringTable[6]);
            for (final Signature signature : packageInfo.signatures) {
                try {
                    final X509Certificate x509Certificate = (X509Certificate) instance.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                    // Tokens from the subject distinguished name go into a set; the signature
                    // passes only if that set holds every entry of certificateParts.
                    if (new HashSet(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(""))).containsAll(DeviceUtils.certificateParts)) {
                        return true;
                    }
                    if ((packageInfo.applicationInfo.flags & 0x2) != 0x0 && appContext != null) {
                        appContext.getDispatcher().dispatch(EventType.SIGNING_CERTIFICATE, new CertificateEvent(x509Certificate));
                    }
                } catch (CertificateException ex) {
                    // An unparsable certificate is logged, and the loop moves on to the next
                    // signature.
                    Logger.warn(DeviceUtils.className, stringTable[4], ex);
                }
                if (stopEarly) {
                    break;
                }
            }
        } catch (CertificateException ex) {
            Logger.error(DeviceUtils.className, stringTable[5], ex);
            return false;
        }
        // Reached when no signature matched.
        return false;
    }

    /**
     * An explicit name from the options wins; otherwise the model is joined with the first six
     * characters of the id, so a deviceId shorter than six characters makes substring throw.
     */
    public static String getDeviceName(final ApptimizeOptions options, final String deviceId) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        }
        return Build.MODEL + " " + deviceId.substring(0, 6);
    }

    /**
     * Keys and two fixed values come from stringTable; flag is stored as a JSON boolean, and the
     * version comes from getAppVersion, which falls back to a string when the lookup fails.
     */
    public static JSONObject buildDeviceInfo(final Context context, final boolean flag) throws JSONException {
        final JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(stringTable[20], stringTable[17]);
        deviceInfo.put(stringTable[18], stringTable[21]);
        deviceInfo.put(stringTable[23], Build.VERSION.RELEASE);
        deviceInfo.put(stringTable[22], flag);
        deviceInfo.put(stringTable[19], getAppVersion(context));
        return deviceInfo;
    }

    /**
     * Computed once: from Lollipop on, or when controlFlag is nonzero, it is the first, most
     * preferred entry of SUPPORTED_ABIS; otherwise it is the legacy CPU_ABI.
     */
    public static String getCpuAbi() {
        if (DeviceUtils.cpuAbi != null) {
            return DeviceUtils.cpuAbi;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || Apptimize.controlFlag != 0) {
            DeviceUtils.cpuAbi = Build.SUPPORTED_ABIS[0];
        } else {
            DeviceUtils.cpuAbi = Build.CPU_ABI;
        }
        return DeviceUtils.cpuAbi;
    }

    public static boolean isArmOnlyAbi() {
        final String cpuAbi = getCpuAbi();
        // Requires an ABI-family prefix, excludes one exact ABI, and excludes anything isX86
        // accepts.
        return cpuAbi.startsWith(stringTable[16]) && !cpuAbi.equals(stringTable[15]) && !isX86();
    }

    public static boolean isX86() {
        final String cpuAbi = getCpuAbi();
        // Accepts either an exact match or a family prefix.
        return cpuAbi.equals(stringTable[12]) || cpuAbi.startsWith(stringTable[11]);
    }

    public static boolean is64Bit() {
        return getCpuAbi().endsWith(stringTable[27]);
    }

    public static boolean isArm64() {
        return getCpuAbi().equals(stringTable[26]);
    }

    /**
     * The key starts as an empty string; below API 14 the config is returned without loading.
     */
    public static AppConfig createConfig(final Context context) {
        final AppConfig config = new AppConfig();
        config.key = "";
        if (Build.VERSION.SDK_INT >= 14) {
            return ConfigLoader.load(context, config);
        }
        return config;
    }

    /**
     * A stored flag short-circuits to true; otherwise a prefix check must pass before a background
     * validation task runs, and a success is persisted.
     */
    public static boolean checkAppKey(final Context context, final String s, final AppConfig config, final KeyValidationListener listener, final AppContext appContext) {
        if (PreferenceStore.getInstance().getBoolean(context, stringTable[2], false)) {
            Logger.info(DeviceUtils.className, stringTable[0]);
            return true;
        }
        final String key = config.key;
        // The first 12 key characters must end s: a key "ABCDEFGHIJKLxyz" needs s to end with
        // "ABCDEFGHIJKL", while an 11-character key, or the empty key left by createConfig, fails
        // at once.
        if (key.length() < 12 || !s.endsWith(key.substring(0, 12))) {
            return false;
        }
        // The task writes this flag; Future.get makes that write visible here once it returns.
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final Future<?> submit = ThreadPools.threadPool.submit(new AppKeyValidationTask(key, listener, context, appContext, atomicBoolean));
        try {
            // Blocks the calling thread until the task finishes.
            submit.get();
        }
        catch (InterruptedException ex) {
            // Restores the interrupt status before wrapping the exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        }
        catch (ExecutionException ex) {
            throw new RuntimeException(ex);
        }
        if (atomicBoolean.get()) {
            PreferenceStore.getInstance().putBoolean(context, stringTable[3], true);
            return true;
        }
        Logger.notice(DeviceUtils.className, stringTable[1] + key);
        return false;
    }

    /**
     * Compares the manifest's default process name with the running one; getProcessName returns an
     * empty string when it cannot tell, which makes this false.
     */
    public static boolean isMainProcess(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName.equals(getProcessName(context));
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.severe(DeviceUtils.className, stringTable[28]);
            return false;
        }
    }

    /**
     * True when any declared activity runs in a process other than the application's default; a
     * failed package lookup also returns true.
     */
    public static boolean hasRemoteActivity(final Context context) {
        final boolean stopEarly = Apptimize.controlFlag != 0;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            final ActivityInfo[] activities = packageInfo.activities;
            // A null activities array is treated as length zero.
            for (int length = activities == null ? 0 : activities.length, i = 0; i < length; ++i) {
                if (!activities[i].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                if (stopEarly) {
                    break;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.severe(DeviceUtils.className, stringTable[14]);
            return true;
        }
    }

    /**
     * Returns the name of the entry whose pid matches this process, or an empty string when the
     * list is null or has no match.
     */
    public static String getProcessName(final Context context) {
        final boolean stopEarly = Apptimize.controlFlag != 0;
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService(stringTable[30])).getRunningAppProcesses();
        if (runningAppProcesses == null) {
            Logger.verbose(DeviceUtils.className, stringTable[29]);
            return "";
        }
        for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                return runningAppProcessInfo.processName;
            }
            if (stopEarly) {
                break;
            }
        }
        Logger.verbose(DeviceUtils.className, stringTable[31]);
        return "";
    }

    /**
     * Matches the service by exact class name and returns its declared process; an empty string
     * means not found or lookup failed.
     */
    public static String getServiceProcessName(final Context context, final String serviceName) {
        final boolean stopEarly = Apptimize.controlFlag != 0;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (final ServiceInfo serviceInfo : packageInfo.services) {
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }
                    if (stopEarly) {
                        break;
                    }
                }
            }
            Logger.verbose(DeviceUtils.className, stringTable[9] + serviceName + stringTable[8]);
            return "";
        }
        catch (PackageManager.NameNotFoundException ex) {
            Logger.severe(DeviceUtils.className, stringTable[10]);
            return "";
        }
    }

    /**
     * versionName is null when the manifest declares none.
     */
    public static String getAppVersion(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex) {
            Logger.infoWithCause(DeviceUtils.className, stringTable[25], ex);
            return stringTable[24];
        }
    }

    /**
     * Only the first letter is uppercased, so "samsung" becomes "Samsung"; an empty MANUFACTURER
     * would make charAt(0) throw.
     */
    public static String getDeviceDescription() {
        String manufacturer = Build.MANUFACTURER;
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getPlatform() {
        return "Android";
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The API level as decimal text, for example 33 becomes "33".
     */
    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Null-safe; isAnnotationPresent sees the annotation only if it is retained at runtime.
     */
    public static boolean isExplicitlyEnabled(final Activity activity) {
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    static {
        // Three required tokens for checkSignature; any duplicates collapse in the set.
        certificateParts = new HashSet<>(Arrays.asList(
                stringTable[33],
                stringTable[34],
                stringTable[32]
        ));
    }

    /**
     * Declared after the static block, yet assigned there during class initialization, before any
     * method can run.
     */
    private static final Set<String> certificateParts;
}

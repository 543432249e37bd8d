/*
 * Runs A/B test variants on a caller's test object, serves experiment variable values, forwards
 * attribute and event calls to an ExperimentManager, and reads SDK configuration from a Properties
 * object. invokeTest finds a public no-argument method on the test object by reflection, calls it,
 * and falls back to baseline() on any lookup or access problem; runTest and runTestWithMessage
 * choose the variant and then delegate to it. Each attribute change goes to the manager and is
 * then pushed over the pairing connection when one exists. The static helpers validate, alias and
 * clamp property values; the static initializer must finish before any of them run, because every
 * message and property key comes from the strings table.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeTestRunner {
    /**
     * Log tag for every message from this class, set to the simple class name during static
     * initialization.
     */
    private static final String tag;
    public static String sharedKey;
    /**
     * Property names that validateProperties accepts; any other key makes it throw.
     */
    static final Set<String> validKeys;
    /**
     * Maps each accepted raw value for the app-key alias property to the value getAppKey returns.
     */
    static final Map<String, String> stringAliases;
    /**
     * Maps each accepted raw value for the environment property to the value getEnvironment
     * returns.
     */
    static final Map<String, String> boolAliases;
    private final PairingConnection pairingConnection;
    private final ExperimentManager experimentStore;
    /**
     * Supplies settings and the error reporter that getVariable notifies on type mismatches;
     * separate from the Android Context held in appContext.
     */
    private final AppContext session;
    private final Context appContext;
    private final String appId;
    private final EventTracker primaryTracker;
    private final EventTracker secondaryTracker;
    private final ApptimizeOptions options;
    private final Properties properties;
    /**
     * Message fragments and property keys that the methods read by fixed index, so the position of
     * each entry matters.
     */
    private static final String[] strings;

    // All literals are stored xor-encoded and decoded once when the class loads.
    static {
        // Sized 71, so methods may index from 0 to 70; strings is assigned before the sets and
        // maps are built, and before any static method can read it.
        String[] values = new String[71];
        values[0] = decode(prepareChars(""));
        values[1] = decode(prepareChars(""));
        values[2] = decode(prepareChars(""));
        values[3] = decode(prepareChars(""));
        values[4] = decode(prepareChars(""));
        values[5] = decode(prepareChars(""));
        values[6] = decode(prepareChars(""));
        values[7] = decode(prepareChars(""));
        values[8] = decode(prepareChars(""));
        values[9] = decode(prepareChars(""));
        values[10] = decode(prepareChars(""));
        values[11] = decode(prepareChars(""));
        values[12] = decode(prepareChars(""));
        values[13] = decode(prepareChars(""));
        values[14] = decode(prepareChars(""));
        values[15] = decode(prepareChars(""));
        values[16] = decode(prepareChars(""));
        values[17] = decode(prepareChars(""));
        values[18] = decode(prepareChars(""));
        values[19] = decode(prepareChars(""));
        values[20] = decode(prepareChars(""));
        values[21] = decode(prepareChars(""));
        values[22] = decode(prepareChars(""));
        values[23] = decode(prepareChars(""));
        values[24] = decode(prepareChars(""));
        values[25] = decode(prepareChars(""));
        values[26] = decode(prepareChars(""));
        values[27] = decode(prepareChars(""));
        values[28] = decode(prepareChars(""));
        values[29] = decode(prepareChars(""));
        values[30] = decode(prepareChars(""));
        values[31] = decode(prepareChars(""));
        values[32] = decode(prepareChars(""));
        values[33] = decode(prepareChars(""));
        values[34] = decode(prepareChars(""));
        values[35] = decode(prepareChars(""));
        values[36] = decode(prepareChars(""));
        values[37] = decode(prepareChars(""));
        values[38] = decode(prepareChars(""));
        values[39] = decode(prepareChars(""));
        values[40] = decode(prepareChars(""));
        values[41] = decode(prepareChars(""));
        values[42] = decode(prepareChars(""));
        values[43] = decode(prepareChars(""));
        values[44] = decode(prepareChars(""));
        values[45] = decode(prepareChars(""));
        values[46] = decode(prepareChars(""));
        values[47] = decode(prepareChars(""));
        values[48] = decode(prepareChars(""));
        values[49] = decode(prepareChars(""));
        values[50] = decode(prepareChars(""));
        values[51] = decode(prepareChars(""));
        values[52] = decode(prepareChars(""));
        values[53] = decode(prepareChars(""));
        values[54] = decode(prepareChars(""));
        values[55] = decode(prepareChars(""));
        values[56] = decode(prepareChars(""));
        values[57] = decode(prepareChars(""));
        values[58] = decode(prepareChars(""));
        values[59] = decode(prepareChars(""));
        values[60] = decode(prepareChars(""));
        values[61] = decode(prepareChars(""));
        values[62] = decode(prepareChars(""));
        values[63] = decode(prepareChars(""));
        values[64] = decode(prepareChars(""));
        values[65] = decode(prepareChars(""));
        values[66] = decode(prepareChars(""));
        values[67] = decode(prepareChars(""));
        values[68] = decode(prepareChars(""));
        values[69] = decode(prepareChars(""));
        values[70] = decode(prepareChars(""));
        strings = values;
        tag = ApptimizeTestRunner.class.getSimpleName();
        sharedKey = decode(prepareChars(""));
        Set<String> strs = new HashSet<>();
        strs.add(decode(prepareChars("")));
        strs.add(decode(prepareChars("")));
        strs.add(decode(prepareChars("")));
        strs.add(decode(prepareChars("")));
        strs.add(decode(prepareChars("")));
        strs.add(decode(prepareChars("")));
        strs.add(decode(prepareChars("")));
        strs.add(decode(prepareChars("")));
        strs.add(decode(prepareChars("")));
        strs.add(decode(prepareChars("")));
        // Wrapped as unmodifiable so the shared static set cannot change after class load; the
        // maps below are wrapped the same way.
        validKeys = Collections.unmodifiableSet(strs);
        Map<String, String> map = new HashMap<>();
        map.put(decode(prepareChars("")), decode(prepareChars("")));
        map.put(decode(prepareChars("")), decode(prepareChars("")));
        map.put(decode(prepareChars("")), decode(prepareChars("")));
        map.put(decode(prepareChars("")), decode(prepareChars("")));
        stringAliases = Collections.unmodifiableMap(map);
        Map<String, String> was = new HashMap<>();
        was.put(decode(prepareChars("")), decode(prepareChars("")));
        was.put(decode(prepareChars("")), decode(prepareChars("")));
        was.put(decode(prepareChars("")), decode(prepareChars("")));
        was.put(decode(prepareChars("")), decode(prepareChars("")));
        boolAliases = Collections.unmodifiableMap(was);
    }

    public ApptimizeTestRunner(ExperimentManager experimentStore, PairingConnection pairingConnection, AppContext appContext, Context context, String appId, EventTracker primaryTracker, EventTracker secondaryTracker, ApptimizeOptions options, Properties properties) {
        int flowCounter = AppContext.flowCounter;
        this.experimentStore = experimentStore;
        this.pairingConnection = pairingConnection;
        this.session = appContext;
        this.appContext = context;
        this.appId = appId;
        this.primaryTracker = primaryTracker;
        this.secondaryTracker = secondaryTracker;
        this.options = options;
        this.properties = properties;
        if (flowCounter != 0) {
            Logger.flowFlag = !Logger.flowFlag;
        }
    }

    /**
     * Returns null when the variant ran normally or baseline() was run instead, and returns a
     * RuntimeException rather than throwing it, so the caller chooses whether to rethrow. With a
     * null testMethod the method named by strings[44] is used and nobody is enrolled.
     */
    public static RuntimeException invokeTest(ApptimizeTest apptiTest, TestMethod testMethod, String key, ExperimentManager store) {
        int flowCounter = AppContext.flowCounter;
        String methodName = strings[44];
        try {
            if (testMethod != null) {
                methodName = testMethod.getMethodName();
            }
            Method m;
            try {
                // getMethod only finds public methods that take no arguments, including inherited
                // ones, so a private or parameterized variant method falls into the recovery path
                // below.
                m = apptiTest.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                m = null;
                String suggestion = null;
                String printMethodName = methodName;
                // Tries one rewritten name before giving up; in the second branch the rewritten
                // name is also the one shown in the warning.
                if (methodName.contains(strings[20])) {
                    suggestion = methodName.replace(strings[38], strings[23]);
                } else if (methodName.contains(strings[35])) {
                    suggestion = methodName.replace(strings[43], strings[50]);
                    printMethodName = suggestion;
                }
                if (suggestion != null) {
                    try {
                        m = apptiTest.getClass().getMethod(suggestion);
                        methodName = suggestion;
                    } catch (NoSuchMethodException e2) {
                        m = null;
                    }
                }
                if (m == null) {
                    Logger.warn(tag, strings[26] + printMethodName + strings[31] + key + strings[34]);
                    methodName = strings[27];
                    // If baseline() itself throws a RuntimeException, the outer catch logs it and
                    // returns it.
                    apptiTest.baseline();
                    return null;
                }
            }
            if (testMethod != null) {
                Logger.info(tag, strings[39] + key + strings[40] + methodName + strings[48]);
            }
            // A variant method that declares any exception type not derived from RuntimeException,
            // including Error types, is refused and baseline() runs instead, so only unchecked
            // failures can come out of the invoke below.
            Class<?>[] exceptionTypes = m.getExceptionTypes();
            int length = exceptionTypes.length;
            int i = 0;
            while (i < length) {
                if (!RuntimeException.class.isAssignableFrom(exceptionTypes[i])) {
                    Logger.warn(tag, strings[32] + methodName + strings[22] + key + strings[51]);
                    methodName = strings[45];
                    apptiTest.baseline();
                    return null;
                }
                i++;
                if (flowCounter != 0) {
                    break;
                }
            }
            // Enrollment happens before the variant runs, so the user is still counted if the
            // method then throws.
            if (testMethod != null && store != null) {
                store.enrollByName(MessageBuilder.build(strings[41], null, key));
            }
            try {
                m.invoke(apptiTest);
                return null;
            } catch (IllegalAccessException e) {
                Logger.error(tag, strings[24] + methodName + strings[29] + key + strings[42], e);
                methodName = strings[36];
                apptiTest.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // A RuntimeException thrown by the variant is unwrapped and handed back; any other
                // cause is only logged and the call counts as finished.
                if (e.getCause() instanceof RuntimeException) {
                    Logger.error(tag, strings[28] + methodName + strings[33] + key + strings[25], e);
                    return (RuntimeException) e.getCause();
                }
                Logger.error(tag, strings[30] + methodName + strings[46] + key + strings[47], e);
                return null;
            }
        } catch (RuntimeException ex) {
            Logger.error(tag, strings[37] + methodName + strings[49] + key + strings[21], ex);
            return ex;
        }
    }

    /**
     * Looks up the stored variant for the key built from serverName. Only a TestMethod variant
     * selects a specific method; a missing variant or one of another type leaves method null, so
     * invokeTest runs its default method without enrolling.
     */
    public RuntimeException runTest(String serverName, ApptimizeTest apptiTest) {
        ValueChange experiment;
        TestMethod method = null;
        try {
            experiment = this.experimentStore.getVariantForKey(MessageBuilder.build(strings[2], null, serverName));
            if (experiment == null) {
                Logger.debug(tag, strings[4] + serverName + strings[1]);
                if (AppContext.flowCounter != 0) {
                    Logger.info(tag, strings[0] + serverName + strings[3]);
                }
            } else if (experiment instanceof TestMethod) {
                method = (TestMethod) experiment;
            } else {
                Logger.info(tag, strings[0] + serverName + strings[3]);
            }
        } catch (Exception e) {
            Logger.logException(tag, strings[5], e);
            try {
                apptiTest.baseline();
                return null;
            } catch (RuntimeException baselineException) {
                return baselineException;
            }
        }
        return invokeTest(apptiTest, method, serverName, this.experimentStore);
    }

    public ExperimentManager getStore() {
        return this.experimentStore;
    }

    public PairingConnection getPairingConnection() {
        return this.pairingConnection;
    }

    public Settings getSettings() {
        return this.session.getSettings();
    }

    public void logEvent(String key) {
        this.experimentStore.logEvent(key);
    }

    public void recordValue(String key, double value) {
        this.experimentStore.recordValue(key, value);
    }

    public void recordMetric(String key, double value) {
        this.experimentStore.recordMetric(key, value);
    }

    public void track(String key, EventType type, Map<String, Object> attributes) {
        // The attributes are copied into a new HashMap before being handed on, so later changes by
        // the caller are not seen; a null map makes the HashMap constructor throw
        // NullPointerException.
        this.experimentStore.logEventWithType(key, type, new HashMap<>(attributes));
    }

    /**
     * Returns the variable's default unless a stored variant exists whose type matches and, for
     * variables with a nested type, is a StringExperiment with an equal nested type. Every
     * rejection logs a warning and reports ErrorCode.INVALID_VALUE, except when no variant exists.
     */
    public <T> T getVariable(ApptimizeVar<T> apptiVar) {
        int flowCounter = AppContext.flowCounter;
        T value = VarAccessor.getDefaultValue(apptiVar);
        String name = VarAccessor.getQualifiedName(apptiVar);
        ValueChange experiment = this.experimentStore.getVariantForKey(name);
        if (experiment == null) {
            Logger.debug(tag, strings[15] + MessageBuilder.describe(name) + strings[13]);
            return value;
        } else if (!experiment.getType().equals(VarAccessor.getType(apptiVar))) {
            Logger.warn(tag, strings[14] + MessageBuilder.describe(name) + strings[10] + experiment.getType() + strings[17]);
            this.session.getErrorReporter().report(ErrorCode.INVALID_VALUE);
            return value;
        } else {
            String nestedValueType = VarAccessor.getNestedType(apptiVar);
            if (nestedValueType != null) {
                if (!(experiment instanceof StringExperiment)) {
                    Logger.warn(tag, strings[19] + MessageBuilder.describe(name) + strings[16]);
                    this.session.getErrorReporter().report(ErrorCode.INVALID_VALUE);
                    return value;
                }
                String experimentNestedType = ((StringExperiment) experiment).getNestedValueType();
                // An experiment whose nested type is null never equals the variable's non-null
                // nested type, so it is rejected here.
                if (!nestedValueType.equals(experimentNestedType)) {
                    Logger.warn(tag, strings[18] + MessageBuilder.describe(name) + strings[11] + experimentNestedType + strings[8]);
                    this.session.getErrorReporter().report(ErrorCode.INVALID_VALUE);
                    return value;
                }
            }
            // Enrollment happens whenever the checks pass, even when the overridden branch below
            // returns the default.
            this.experimentStore.enrollByName(name);
            T retVal;
            // For an overridden experiment the default is kept while AppContext.flowCounter is
            // zero; otherwise the stored value is cast unchecked to T, so a mismatched value would
            // fail at the caller's assignment rather than here.
            if (experiment.isOverridden()) {
                retVal = value;
                if (flowCounter != 0) {
                    retVal = (T) experiment.getValue();
                }
            } else {
                retVal = (T) experiment.getValue();
            }
            Logger.info(tag, strings[12] + MessageBuilder.describe(name) + strings[9] + retVal + "");
            if (Logger.flowFlag) {
                flowCounter++;
                AppContext.flowCounter = flowCounter;
            }
            return retVal;
        }
    }

    public void setAttribute(String key, Object value) {
        this.experimentStore.setUserAttribute(key, value);
        PairingConnection pairingConnection = getPairingConnection();
        if (pairingConnection != null) {
            // Pushes keys to the paired session after each attribute change; with no pairing
            // connection only the manager is updated. The three setters below follow the same
            // order.
            pairingConnection.sendKeys();
        }
    }

    public void setAttributeFor(AttributeType target, String key, Object value) {
        this.experimentStore.setAttribute(target, key, value);
        PairingConnection pairingConnection = getPairingConnection();
        if (pairingConnection != null) {
            pairingConnection.sendKeys();
        }
    }

    public void setAttributes(AttributeType target, Map<String, Object> attributes) {
        this.experimentStore.setAttributes(target, attributes);
        PairingConnection pairingConnection = getPairingConnection();
        if (pairingConnection != null) {
            pairingConnection.sendKeys();
        }
    }

    public void clearAttributes(AttributeType target) {
        this.experimentStore.clearAttributes(target);
        PairingConnection pairingConnection = getPairingConnection();
        if (pairingConnection != null) {
            pairingConnection.sendKeys();
        }
    }

    public Map<String, Object> getAttributes(AttributeType target) {
        return this.experimentStore.getAttributesByType(target);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.experimentStore.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getEventsByTime() {
        return this.experimentStore.getExperimentDetails();
    }

    public String getDeviceId() {
        return this.experimentStore.getAppKey();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener) {
        this.experimentStore.setRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.experimentStore.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.experimentStore.removeProcessedListener(listener);
    }

    /**
     * Accepts only keys in validKeys with non-null values and trims each value in place, so the
     * caller's Properties object is changed. The failure is raised through sneakyThrow, so it
     * escapes without a throws clause; a non-String key fails its cast and is rethrown the same
     * way.
     */
    public static void validateProperties(Properties properties) {
        try {
            int flowCounter = AppContext.flowCounter;
            Enumeration<?> e = properties.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = properties.getProperty(key);
                if (value == null || !validKeys.contains(key)) {
                    throw new ApptimizeException(strings[6] + key);
                }
                properties.setProperty(key, value.trim());
                if (flowCounter != 0) {
                    break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * When the properties contain the key at strings[69], returns the property stored under
     * strings[68]; otherwise the value under strings[70] is mapped through stringAliases, and the
     * result is null if that key is absent.
     */
    public static String getAppKey(Properties properties) {
        if (properties.containsKey(strings[69])) {
            return properties.getProperty(strings[68]);
        }
        return lookupAlias(properties, strings[70], stringAliases);
    }

    /**
     * Same pattern as getAppKey, using boolAliases; an unknown alias value makes it throw.
     */
    public static String getEnvironment(Properties properties) {
        if (properties.containsKey(strings[55])) {
            return properties.getProperty(strings[56]);
        }
        return lookupAlias(properties, strings[54], boolAliases);
    }

    public static String getServerUrl(Properties properties) {
        if (properties.containsKey(strings[62])) {
            return properties.getProperty(strings[61]);
        }
        return null;
    }

    /**
     * Returns null when the key is absent; a present value must be a key of the aliases map,
     * otherwise an ApptimizeException naming the key and the value is thrown through sneakyThrow.
     */
    private static String lookupAlias(Properties properties, String key, Map<String, String> aliases) {
        try {
            if (properties.containsKey(key)) {
                String value = properties.getProperty(key);
                if (!aliases.containsKey(value)) {
                    throw new ApptimizeException(strings[52] + key + strings[53] + value);
                }
                return aliases.get(value);
            }
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the interval only when getEnvironment returns non-null, and any alias failure from
     * getEnvironment propagates from here. Values below 3000 are raised to 3000 with a notice, so
     * "500" or "-1" gives 3000 and "4500" gives 4500; text that is not a long, or that overflows
     * one, throws ApptimizeException.
     */
    public static Long getRefreshInterval(Properties properties) {
        try {
            if (getEnvironment(properties) == null) {
                return null;
            }
            String value = properties.getProperty(strings[58]);
            if (value != null) {
                try {
                    Long interval = Long.parseLong(value);
                    if (interval == null) {
                        return null;
                    }
                    if (interval < 3000L) {
                        interval = 3000L;
                        Logger.notice(tag, strings[59]);
                    }
                    return interval;
                } catch (NumberFormatException e) {
                    throw new ApptimizeException(strings[57]);
                }
            }
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Follows the same rules as getRefreshInterval with its own property key and messages,
     * including the 3000 floor: "1200" gives 3000 and an unparsable value throws.
     */
    public static Long getSyncInterval(Properties properties) {
        try {
            if (getEnvironment(properties) == null) {
                return null;
            }
            String value = properties.getProperty(strings[65]);
            if (value != null) {
                try {
                    Long interval = Long.parseLong(value);
                    if (interval == null) {
                        return null;
                    }
                    if (interval < 3000L) {
                        interval = 3000L;
                        Logger.notice(tag, strings[67]);
                    }
                    return interval;
                } catch (NumberFormatException e) {
                    throw new ApptimizeException(strings[66]);
                }
            }
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * stringPropertyNames also includes keys from the Properties defaults, so those are copied
     * too; the returned map is a fresh mutable HashMap.
     */
    public static Map<String, Object> getSettingsOverrides(Properties properties) {
        Map<String, Object> overrides = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            overrides.put(key, properties.getProperty(key));
        }
        return overrides;
    }

    /**
     * Gives three states: null when the property is absent, true only for "true" in any letter
     * case, and false for any other text.
     */
    public static Boolean getOptionalBoolean(Properties properties) {
        String value = properties.getProperty(strings[63]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return null;
    }

    public static String getRawValue(Properties properties) {
        return properties.getProperty(strings[64]);
    }

    /**
     * An absent property means false; otherwise Boolean.valueOf gives true only for "true"
     * ignoring case. isTrackingEnabled below uses the same rule with its own key.
     */
    public static boolean isDebugEnabled(Properties properties) {
        String enabled = properties.getProperty(strings[7]);
        if (enabled != null) {
            return Boolean.valueOf(enabled).booleanValue();
        }
        return false;
    }

    public static boolean isTrackingEnabled(Properties properties) {
        String enabled = properties.getProperty(strings[60]);
        if (enabled != null) {
            return Boolean.valueOf(enabled).booleanValue();
        }
        return false;
    }

    /**
     * Flushes the primary tracker's helper first; if that throws, the secondary tracker is not
     * flushed.
     */
    public void flush() {
        this.primaryTracker.getOpenHelper().flush();
        this.secondaryTracker.getOpenHelper().flush();
    }

    public Context getAppContext() {
        return this.appContext;
    }

    public String getAppId() {
        return this.appId;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public RuntimeException runTestWithMessage(ApptimizeTest apptiTest, String key, String nid) {
        // Skips the store lookup that runTest does, but because a non-null TestMethod is passed
        // along with the store, invokeTest still enrolls the key before running the method.
        return invokeTest(apptiTest, new TestMethod(key, nid, false, null, null), key, this.experimentStore);
    }

    // Strings shorter than two chars get their first char pre-masked before decoding.
    private static char[] prepareChars(String s) {
        // toCharArray returns a new array, so the in-place changes here and in decode never touch
        // the source string.
        char[] chars = s.toCharArray();
        if (chars.length == 0) {
            return chars;
        }
        int length;
        // Length cannot be zero at this point, so the loop body runs once: arrays of two or more
        // chars return unchanged, and a single char is masked with 0x2d before decode applies its
        // own index-0 mask.
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x2d;
        return chars;
    }

    /**
     * Each char is XORed in place with a mask chosen by its index modulo 5, and the cycle repeats
     * every five chars; for example index 6 gives 6 % 5 = 1, mask 64. The result is interned, so
     * equal results share one String instance.
     */
    private static String decode(char[] chars) {
        int length = chars.length;
        int i = 0;
        if (length == 0) {
            return "";
        }
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 77;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 9;
                    break;
                case 3:
                    mask = 36;
                    break;
                default:
                    mask = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < length);
        return new String(chars).intern();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

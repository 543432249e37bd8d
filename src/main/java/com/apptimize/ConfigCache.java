/*
 * Decides when a process starts whether it should be turned off, using a leftover file in the
 * cache directory, two stored timestamped entries and two preference-backed lists of install
 * labels. Whenever a trigger fires, the constructor records the install label in a preference list
 * and keeps a reason in cachedValue. Later, applyServerSettings can update the lists and force the
 * enabled state. getEnabled gates logMessage, and reportPendingEvents reports what the constructor
 * found. The enabled flags and the file writes are guarded by the instance lock.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StrictMode;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {
    private static final String TAG = ConfigCache.class.getSimpleName();

    private final Context applicationContext;
    /**
     * Chooses the log prefix in logMessage and, with checkProcessName, decides whether the
     * constructor takes its early return.
     */
    private final boolean multiProcess;
    /**
     * Fixed at construction: true when the current install label is in the list loaded from
     * preferences.
     */
    private final boolean excluded;
    private final File cacheFile;

    /**
     * Loaded under the primary key; reportPendingEvents clears it after reporting so it is
     * reported once per instance.
     */
    TimestampedValue serverEntry = null;
    TimestampedValue localEntry = null;
    private String processName = "";
    /**
     * Non-null once any trigger in the constructor fires; the value is the reason later passed to
     * the error reporter.
     */
    private String cachedValue = null;
    private boolean enabled = false;
    /**
     * Set when the label appears in a preference or server list; logMessage then uses a
     * label-bearing prefix.
     */
    private boolean forceEnabled = false;

    /**
     * Reads stored state in a fixed order: process name, stored entries, cache file, then the
     * three triggers. The name must come first because every key and file name depends on it.
     */
    public ConfigCache(Context context, AppContext appContext, boolean checkProcessName, boolean multiProcess) {
        this.applicationContext = context.getApplicationContext();
        this.multiProcess = multiProcess;

        // With neither flag set, no state is read: cacheFile stays null, both entries stay null,
        // and enabled is true, so isActive returns false.
        if (!multiProcess && !checkProcessName) {
            cacheFile = null;
            this.excluded = false;
            cachedValue = null;
            this.forceEnabled = false;
            this.enabled = true;
            return;
        }

        // process name check
        if (checkProcessName) {
            // Any failure leaves processName empty, so the name-less keys and file name are used
            // instead.
            try {
                final int pid = android.os.Process.myPid();
                final ActivityManager manager = (ActivityManager) context.getSystemService(strings[1]);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        this.processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // read stored entries
        serverEntry = CacheStore.loadEntry(context, appContext, getPrimaryKey());
        if (serverEntry != null) {
            Logger.trace(TAG, strings[6] + serverEntry.getTimestamp().getTime() + " " + serverEntry.getTimestamp() + strings[8] + serverEntry.getValue());
        }
        localEntry = CacheStore.loadSecondaryEntry(context, appContext, getSecondaryKey());
        if (localEntry != null) {
            Logger.trace(TAG, strings[0] + localEntry.getTimestamp().getTime() + " " + localEntry.getTimestamp());
        }

        // read the cache file
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        // The file is read with disk reads briefly allowed under StrictMode, and the previous
        // thread policy is restored even if reading throws.
        try {
            cacheFile = new File(context.getCacheDir(), getCacheFileName());
            cachedValue = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // record if a cache file was present
        if (cachedValue != null) {
            // The file is deleted after its content is recorded, so it triggers only on the next
            // start after it was written.
            recordIdentifier();
            cacheFile.delete();
        }

        // record if the stored entry's value starts with the marker
        if (serverEntry != null && serverEntry.getValue() != null && serverEntry.getValue().length() > 0) {
            // Compares the first piece of the split value with a stored marker string; a match
            // replaces any reason taken from the file.
            String[] chars = serverEntry.getValue().split("");
            if (chars.length > 0 && chars[0].equals(strings[5])) {
                cachedValue = strings[10];
                recordIdentifier();
            }
        }

        // otherwise record if the primary entry is not at least a minute newer than the secondary one
        if (!(cachedValue != null || serverEntry == null || localEntry == null || serverEntry.getTimestamp().getTime() >= localEntry.getTimestamp().getTime() + DateUtils.MINUTE_IN_MILLIS)) {
            // Runs only when no reason is set yet and both entries exist, and the primary
            // timestamp is earlier than the secondary one plus a minute. For example, with
            // secondary 1,000,000 ms and primary 1,030,000 ms, 1,030,000 < 1,060,000, so this
            // fires; with primary 1,060,000 ms it does not.
            cachedValue = strings[7];
            recordIdentifier();
        }

        final Set<String> excludedInstallIds = loadStringSet(strings[9]);
        this.excluded = excludedInstallIds.contains(Utils.getLabel());
        Logger.trace(TAG, strings[3] + excluded + strings[4] + excludedInstallIds);

        // enabled starts equal to forceEnabled, so outside the early return the instance starts
        // disabled unless the label is listed here.
        final Set<String> enabledInstallIds = loadStringSet(strings[2]);
        forceEnabled = enabledInstallIds.contains(Utils.getLabel());
        this.enabled = forceEnabled;
    }

    public String getCacheFilePath(Context context) {
        return CacheStore.getEntryFile(context, getPrimaryKey()).getAbsolutePath();
    }

    /**
     * Returns null when the file is missing. Any read error is logged and also gives null,
     * including an empty file, where Scanner.next throws NoSuchElementException.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()){
            return null;
        }

        Scanner in = null;
        String result = null;
        try {
            in = new Scanner(cacheFile, strings[25]);
            // Returns only the first token before the stored delimiter, not necessarily the whole
            // file.
            result = in.useDelimiter(strings[27]).next();
        } catch (Exception e) {
            Logger.trace(TAG, strings[26] + e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return result;
    }

    /**
     * Adds the current label to a set loaded from preferences and saves it back as a JSON array;
     * the set ignores duplicate labels.
     */
    private void recordIdentifier() {
        final String installId = Utils.getLabel();
        Logger.notice(TAG, strings[31] + cachedValue);
        Set<String> excludedIds = loadStringSet(strings[32]);
        excludedIds.add(installId);
        saveString(strings[30], new JSONArray(excludedIds).toString());
    }

    /**
     * The finally block runs the exclusion check even if parsing or saving the enabled list
     * throws.
     */
    public void applyServerSettings(JSONObject settings) {
        final Set<String> excludedInstallIds = parseStringSet(settings, strings[13]);
        try {
            final Set<String> enabledInstallIds = parseStringSet(settings, strings[12]);
            saveString(strings[11], new JSONArray(enabledInstallIds).toString());
        } finally {
            if (excludedInstallIds.contains(Utils.getLabel())) {
                boolean callResetSubject = false;
                // Reads and sets both flags under the lock, so only a caller that saw enabled
                // false triggers the reset. The reset runs outside the lock.
                synchronized (this) {
                    callResetSubject = !enabled;
                    forceEnabled = true;
                    enabled = true;
                }
                if (callResetSubject) {
                    Apptimize.resetCachesAndEnrollments();
                }
            }
        }
    }

    /**
     * Adds the process name when one was found, so processes of one app use separate files.
     */
    private String getCacheFileName() {
        if (processName.equals("")) {
            return strings[29] + Utils.getLabel();
        } else {
            return strings[28] + processName + "" + Utils.getLabel();
        }
    }

    /**
     * Per-process key for the primary stored entry; it also gives the file path in
     * getCacheFilePath.
     */
    private String getPrimaryKey() {
        if (processName.equals("")) {
            return strings[21];
        } else {
            return strings[22] + processName;
        }
    }

    private String getSecondaryKey() {
        if (processName.equals("")) {
            return strings[18];
        } else {
            return strings[17] + processName;
        }
    }

    synchronized public boolean getEnabled() {
        return enabled;
    }

    synchronized public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Returns true only when both the write and the close succeed. The inner try turns write
     * errors into false, and the outer one catches an IOException from close.
     */
    synchronized public boolean writeCacheFile(String cacheValue) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(cacheFile);
                byte[] buffer = cacheValue.getBytes(strings[20]);
                out.write(buffer, 0, buffer.length);
                out.flush();
            } catch (IOException e) {
                return false;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return true;
    }

    synchronized public void deleteCacheFile() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * True only when the label is not excluded and enabled is false.
     */
    synchronized public boolean isActive() {
        return !excluded && !enabled;
    }

    /**
     * A missing preference gives an empty set. Malformed JSON is logged, and the set keeps any
     * items read before the error.
     */
    private synchronized Set<String> loadStringSet(String name) {
        Set<String> output = new HashSet<String>();
        String serialized = PreferenceStore.getInstance().getString(applicationContext, name, null);
        if (serialized != null) {
            try {
                JSONArray idsJson = new JSONArray(serialized);
                for (int i = 0; i < idsJson.length(); i++) {
                    output.add(idsJson.getString(i));
                }
            } catch (JSONException e) {
                Logger.logException(TAG, strings[33], e);
            }
        }
        return output;
    }

    private synchronized void saveString(String name, String value) {
        PreferenceStore.getInstance().putString(applicationContext, name, value);
    }

    /**
     * optJSONArray gives null for a missing or non-array value, which yields an empty set; an
     * element that fails to read is logged and skipped.
     */
    private static Set<String> parseStringSet(JSONObject settings, String name) {
        Set<String> output = new HashSet<String>();
        JSONArray installIdsJSON = settings.optJSONArray(name);
        if (installIdsJSON != null) {
            for (int i = 0; i < installIdsJSON.length(); i++) {
                try {
                    output.add(installIdsJSON.getString(i));
                } catch (JSONException e) {
                    Logger.logException(TAG, strings[19], e);
                }
            }
        }
        return output;
    }

    /**
     * Sends at most one INSTALL_DISABLED report per call: with a reason if cachedValue is
     * non-empty, otherwise without parameters if the install is excluded.
     */
    public void reportPendingEvents(AppContext appContext) {
        if (serverEntry != null) {
            Map<String, String> params = new HashMap<String, String>();
            if (serverEntry.getValue() != null && serverEntry.getValue().length() > 0) {
                params.put(strings[23], serverEntry.getValue());
            }
            appContext.getErrorReporter().report(ErrorCode.STORED_ENTRY_FOUND, params);
            serverEntry = null;
        }

        if (cachedValue != null && cachedValue.length() != 0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put(strings[24], cachedValue);
            appContext.getErrorReporter().report(ErrorCode.INSTALL_DISABLED, params);
        } else if (excluded) {
            appContext.getErrorReporter().report(ErrorCode.INSTALL_DISABLED);
        }
    }

    public static void sendStoredEvents(Context context, AppContext appContext){
        // listFiles returns null when the directory is missing or unreadable, which the check
        // below handles.
        File[] storedEvents = CacheStore.getDirectory(context).listFiles();
        if(storedEvents != null && storedEvents.length > 0) {
            for(File storedEvent : storedEvents){
                // Only names starting with one of three stored prefixes are loaded, with the file
                // name used as the key; the returned entry is discarded.
                if(storedEvent.getName().startsWith(strings[16]) || storedEvent.getName().startsWith(strings[14]) || storedEvent.getName().startsWith(strings[15])) {
                    CacheStore.loadEntry(context, appContext, storedEvent.getName());
                }
            }
        }
    }

    /**
     * Returns whether the message was logged. A level not handled by the switch logs nothing but
     * still returns true.
     */
    public boolean logMessage(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (getEnabled()) {
            String prefix;
            if (forceEnabled) {
                prefix = strings[37] + Utils.getLabel() + strings[34];
            } else {
                if (multiProcess) {
                    prefix = strings[36];
                } else {
                    prefix = strings[35];
                }
            }
            String fullMessage = prefix + message;
            switch (level) {
                case VERBOSE:
                    Logger.verbose(tag, fullMessage);
                    break;
                case DEBUG:
                    Logger.debug(tag, fullMessage);
                    break;
                case INFO:
                    Logger.info(tag, fullMessage);
                    break;
                case WARN:
                    Logger.warn(tag, fullMessage);
                    break;
                case ERROR:
                    Logger.error(tag, fullMessage);
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    /** Decoded strings */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Decodes every entry once when the class loads, so each index into strings refers to one
        // fixed value.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decodeString(encoded[index]);
        }
    }

    // each character is XOR-masked with a repeating five-value key
    private static String decodeString(String value) {
        char[] chars = value.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            // The key depends only on the position modulo 5. For example, position 7 gives 7 % 5 =
            // 2, so key 121.
            switch (position % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        // The decoded text is interned, so equal decoded values share one String instance.
        return new String(chars).intern();
    }
}

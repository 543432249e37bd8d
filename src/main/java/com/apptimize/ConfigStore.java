/*
 * Binds config fields to their stored text and moves values between the two. Each FieldBinding
 * pairs a ConfigField with the ValueParser for its text. load reads every field's key in one read
 * transaction and only afterwards parses and sets the values. flush goes the other way: it turns
 * field values into strings while holding the VariantStore's lock, then writes or deletes them in
 * one write transaction and marks the store saved. scheduleFlush and refresh schedule the
 * Subscription made in the constructor from a ConfigStoreTask that wraps this store. Writes and
 * scheduling are skipped when storage is disabled in settings, and once stop has run, load and
 * flush do nothing.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStore {
    /**
     * These shared parsers are created once in the static block and can be passed to register.
     */
    public static ValueParser<JSONObject> jsonObjectParser;
    public static ValueParser<JSONArray> jsonArrayParser;
    public static ValueParser<Long> longParser;
    private static final String[] strings;
    private AppContext appContext;
    private final EventTracker eventTracker;
    private final VariantStore variantStore;
    private final Subscription subscription;
    private final String tag = ConfigStore.class.getSimpleName();
    /**
     * Bindings are read, applied and saved in the order they were registered.
     */
    private List<FieldBinding<?>> entries = new ArrayList();
    /**
     * Set only by stop and never cleared in this class.
     */
    private boolean closed = false;

    public ConfigStore(VariantStore variantStore, EventTracker eventTracker, AppContext appContext) {
        this.variantStore = variantStore;
        this.eventTracker = eventTracker;
        this.appContext = appContext;
        this.subscription = appContext.getTaskFactory().createTask(new ConfigStoreTask(this));
    }

    /**
     * Registering does not read anything; the field gets a value only on the next load. If two
     * bindings share a key, they share one stored entry.
     */
    public <T> void register(ValueParser<T> parser, ConfigField<T> field) {
        FieldBinding binding = new FieldBinding<>(null);
        binding.parser = parser;
        binding.field = field;
        this.entries.add(binding);
    }

    public void load() {
        boolean flag = BaseMessage.controlFlag;
        if (this.closed) {
            return;
        }
        HashMap values = new HashMap();
        // StrictMode is relaxed for disk writes on the calling thread for the read, and the old
        // policy is restored in finally even when the read fails.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            SessionListener transaction = this.eventTracker.getDatabase().beginRead();
            try {
                for (FieldBinding<?> binding : this.entries) {
                    // A missing entry is stored as null in the map, which later sets the field to
                    // null.
                    values.put(binding.field.getKey(), transaction.read(binding.field.getKey()));
                    if (flag) {
                        break;
                    }
                }
                transaction.commit();
            } finally {
                transaction.close();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        // Values are parsed and applied only after the transaction is closed and the thread policy
        // is restored.
        for (FieldBinding<?> binding : this.entries) {
            applyValue((String) values.get(binding.field.getKey()), binding);
            if (flag) {
                break;
            }
        }
    }

    private <T> void applyValue(String value, FieldBinding<T> binding) {
        try {
            try {
                // A null stored value sets the field to null without calling the parser.
                binding.field.setValue(value == null ? null : binding.parser.parse(value));
            } catch (JSONException e) {
                // When parsing throws, setValue is never reached, so that field keeps its old
                // value while the other fields are still applied.
                Logger.warn(this.tag, strings[1] + binding.field.getKey(), e);
            }
        } catch (NumberFormatException e) {
            Logger.warn(this.tag, strings[0] + binding.field.getKey(), e);
        }
    }

    final void flush() throws JSONException {
        boolean flag = BaseMessage.controlFlag;
        if (this.closed || !this.appContext.getSettings().isStorageEnabled()) {
            return;
        }
        HashMap values = new HashMap();
        // Field values are read while holding the VariantStore's lock, so they are consistent with
        // any other code that locks the same object.
        synchronized (this.variantStore) {
            for (FieldBinding<?> binding : this.entries) {
                // A cleared field maps to null, and null entries are deleted from storage further
                // down.
                if (binding.field.isCleared()) {
                    values.put(binding.field.getKey(), null);
                    if (!flag) {
                        continue;
                    }
                }
                try {
                    Object value = binding.field.getValue();
                    if (value == null) {
                        values.put(binding.field.getKey(), null);
                        if (flag) {
                            values.put(binding.field.getKey(), value.toString());
                        }
                    } else {
                        values.put(binding.field.getKey(), value.toString());
                    }
                } catch (JSONException e) {
                    Logger.warn(this.tag, strings[2] + binding.field.getKey(), e);
                    this.appContext.getErrorReporter().report(ErrorCode.PERSIST_FAILURE, new FieldErrorReport(this, binding, e));
                }
                if (flag) {
                    break;
                }
            }
        }
        // The write happens after the lock is released and covers only the keys gathered above.
        WriteTransaction transaction = this.eventTracker.getDatabase().beginWrite();
        try {
            for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
                // Non-null strings are written and null entries are deleted.
                if (entry.getValue() != null) {
                    transaction.write((String) entry.getKey(), (String) entry.getValue());
                    if (!flag) {
                        continue;
                    }
                }
                transaction.delete((String) entry.getKey());
                if (flag) {
                    break;
                }
            }
            transaction.commit();
            // markSaved runs only after commit returns; if commit throws, it is skipped and the
            // transaction is still closed.
            this.variantStore.markSaved();
        } finally {
            transaction.close();
        }
    }

    /**
     * Ignores closed and does nothing when storage is disabled.
     */
    public void deleteKey(String key) {
        if (this.appContext.getSettings().isStorageEnabled()) {
            WriteTransaction transaction = this.eventTracker.getDatabase().beginWrite();
            try {
                transaction.delete(key);
                transaction.commit();
            } finally {
                transaction.close();
            }
        }
    }

    public void scheduleFlush(long delayMillis) {
        try {
            if (this.appContext.getSettings().isStorageEnabled()) {
                // The work is scheduled only while storage is enabled; otherwise the call does
                // nothing.
                this.subscription.schedule(delayMillis);
            }
        } catch (NumberFormatException e) {
            throw e;
        }
    }

    public void refresh() {
        // Passes 2000 as the delay to scheduleFlush.
        scheduleFlush(2000L);
    }

    public void stop() {
        // Makes later load and flush calls return at once; it does not touch any work already
        // scheduled on the subscription.
        this.closed = true;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The five masks repeat by position, so index 6 gives 6 % 5 = 1 and uses mask 32.
            switch (index % 5) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 31;
                    break;
                default:
                    mask = 87;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        // The message table and the shared parsers are set up once when the class loads.
        strings = new String[]{decode(""), decode(""), decode("")};
        jsonObjectParser = new JsonObjectParser();
        jsonArrayParser = new JsonArrayParser();
        longParser = new LongParser();
    }
}

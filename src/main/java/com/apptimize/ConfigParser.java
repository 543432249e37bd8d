/*
 * Loads a stored snapshot as JSON text and turns it into a Snapshot object. The text is read from
 * the ServiceBridge store in one read transaction and parsed into a JSONObject. From that object
 * the code builds a ConfigState, a set of keys and the variant maps, then passes them all to the
 * Snapshot constructor. load is the entry point. It returns null when nothing is stored, when the
 * text is not valid JSON, when any step of parsing throws, or when the config is not a
 * BackendMapping. extractOverrides works apart from that path and only pulls one optional nested
 * object out of a snapshot.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
    /**
     * Storage keys and log messages are read from this table by position, so reordering its
     * entries changes which key or message each call uses.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    private static final String tag = ConfigParser.class.getSimpleName();

    static JSONObject loadSnapshotJson(ServiceBridge serviceBridge) {
        // The read transaction is committed after the single read and closed in the finally block,
        // so it is released even when read throws.
        SessionListener transaction = serviceBridge.beginRead();
        String stored;
        try {
            stored = transaction.read(strings[8]);
            transaction.commit();
        } finally {
            transaction.close();
        }
        // A null read means nothing is stored under the key, and callers take a null result to
        // mean there is no snapshot.
        if (stored == null) {
            return null;
        }
        try {
            return new JSONObject(stored);
        } catch (JSONException unused) {
            // Malformed stored text is logged and reported as null instead of being thrown to the
            // caller.
            Logger.error(tag, strings[7]);
            return null;
        }
    }

    /**
     * Returns null when the snapshot is null or has no object under strings[9]; a warning is
     * logged only when the object is present.
     */
    public static JSONObject extractOverrides(JSONObject snapshotJson) {
        JSONObject overrides = null;
        if (snapshotJson != null) {
            overrides = snapshotJson.optJSONObject(strings[9]);
            if (overrides != null) {
                Logger.warn(tag, strings[10]);
            }
        }
        return overrides;
    }

    public static Snapshot load(ServiceBridge serviceBridge, AppContext appContext) {
        JSONObject snapshotJson = loadSnapshotJson(serviceBridge);
        try {
            if (snapshotJson == null) {
                Logger.warn(tag, strings[1]);
                return null;
            }
            Logger.warn(tag, strings[3]);
            try {
                // Any Exception from parsing, including runtime ones, is logged and turned into
                // null, so one bad field discards the whole snapshot.
                return parseSnapshot(snapshotJson, appContext);
            } catch (Exception unused) {
                Logger.error(tag, strings[2]);
                return null;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private static Snapshot parseSnapshot(JSONObject json, AppContext appContext) throws JSONException {
        // getJSONObject throws when the metadata object is missing, and load turns that into null.
        ConfigState metadata = ConfigState.fromJson(json.getJSONObject(strings[0]), appContext);
        if (!(metadata.getConfig() instanceof BackendMapping)) {
            return null;
        }
        HashMap variants = new HashMap();
        new HashMap();
        HashMap experimentIds = new HashMap();
        HashSet ids = new HashSet();
        // The keys must be parsed before filterMappings runs, because that call takes them as
        // input, and their fallback path reads the metadata's rules.
        Set<String> keys = parseKeys(json, metadata);
        ArrayList events = new ArrayList();
        Map alternates = ConfigValueMapper.filterMappings(metadata, keys);
        // The three collections are filled in place before the Snapshot is built; the events list
        // passed along stays empty.
        parseVariants(json, variants, experimentIds, ids);
        return new Snapshot(metadata, variants, alternates, experimentIds, ids, keys, events);
    }

    private static void parseVariants(JSONObject json, Map<String, ValueChange> variants, Map<String, Long> experimentIds, Set<Long> ids) throws JSONException {
        int flag = ControlFlags.state;
        JSONObject variantsJson = json.optJSONObject(strings[11]);
        if (variantsJson == null) {
            return;
        }
        Iterator keys = variantsJson.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            VariantResponse variant = VariantResponse.fromJson(variantsJson.getJSONObject(key));
            // Each entry's key must equal the id of the variant it holds; a mismatch throws, and
            // load turns that into a null snapshot.
            if (!key.equals(variant.id)) {
                throw new JSONException(strings[12]);
            }
            // The parent ids go into a set, so two variants of the same parent add one id.
            ids.add(variant.parent.getId());
            ConfigValueMapper.addVariantByName(variant, variants, experimentIds);
            if (flag != 0) {
                break;
            }
        }
    }

    private static Set<String> parseKeys(JSONObject json, ConfigState metadata) throws JSONException {
        int flag = ControlFlags.state;
        HashSet keys = new HashSet();
        if (json.has(strings[6])) {
            JSONArray keysJson = json.getJSONArray(strings[5]);
            for (int index = 0; index < keysJson.length(); index++) {
                String key = keysJson.getString(index);
                // A null or empty key stops parsing with ConfigFormatException, and load's catch
                // of Exception turns it into null.
                if (key == null || "".equals(key)) {
                    throw new ConfigFormatException(strings[4]);
                }
                keys.add(key);
                if (flag != 0) {
                    break;
                }
            }
        } else {
            // Without an explicit key list, the key set is the names of the BackendMapping's
            // rules, and duplicate names collapse into one entry.
            DispatchKey dispatchKey = metadata.getConfig();
            if (dispatchKey instanceof BackendMapping) {
                Iterator<MappingRule> it = ((BackendMapping) dispatchKey).getRules().iterator();
                while (it.hasNext()) {
                    keys.add(it.next().getName());
                    if (flag != 0) {
                        break;
                    }
                }
            }
        }
        return keys;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask cycles over five values by position, so index 7 gives 7 % 5 = 2 and uses
            // mask 8; applying the same XOR twice restores the input.
            switch (index % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 109;
                    break;
                default:
                    mask = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}

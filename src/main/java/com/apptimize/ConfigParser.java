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
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    private static final String tag = ConfigParser.class.getSimpleName();

    static JSONObject loadSnapshotJson(ServiceBridge serviceBridge) {
        SessionListener transaction = serviceBridge.beginRead();
        String str;
        try {
            str = transaction.read(strings[8]);
            transaction.setSuccessful();
        } finally {
            transaction.end();
        }
        if (str == null) {
            return null;
        }
        try {
            return new JSONObject(str);
        } catch (JSONException unused) {
            Logger.error(tag, strings[7]);
            return null;
        }
    }

    public static JSONObject extractOverrides(JSONObject jSONObject) {
        JSONObject jSONObject2 = null;
        if (jSONObject != null) {
            jSONObject2 = jSONObject.optJSONObject(strings[9]);
            if (jSONObject2 != null) {
                Logger.warn(tag, strings[10]);
            }
        }
        return jSONObject2;
    }

    public static ConfigSnapshot2 load(ServiceBridge serviceBridge, AppContext appContext) {
        JSONObject loadSnapshotJson = loadSnapshotJson(serviceBridge);
        try {
            if (loadSnapshotJson == null) {
                Logger.warn(tag, strings[1]);
                return null;
            }
            Logger.warn(tag, strings[3]);
            try {
                return parseSnapshot(loadSnapshotJson, appContext);
            } catch (Exception unused) {
                Logger.error(tag, strings[2]);
                return null;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private static ConfigSnapshot2 parseSnapshot(JSONObject jSONObject, AppContext appContext) throws JSONException {
        ConfigState metadata = ConfigState.fromJson(jSONObject.getJSONObject(strings[0]), appContext);
        if (!(metadata.getConfig() instanceof BackendMapping)) {
            return null;
        }
        HashMap hashMap = new HashMap();
        new HashMap();
        HashMap hashMap2 = new HashMap();
        HashSet hashSet = new HashSet();
        Set<String> parseKeys = parseKeys(jSONObject, metadata);
        ArrayList arrayList = new ArrayList();
        Map filterMappings = ConfigValueMapper.filterMappings(metadata, parseKeys);
        parseVariants(jSONObject, hashMap, hashMap2, hashSet);
        return new ConfigSnapshot2(metadata, hashMap, filterMappings, hashMap2, hashSet, parseKeys, arrayList);
    }

    private static void parseVariants(JSONObject jSONObject, Map<String, Experiment3> map, Map<String, Long> map2, Set<Long> set) throws JSONException {
        int flag = ControlFlags.state;
        JSONObject optJSONObject = jSONObject.optJSONObject(strings[11]);
        if (optJSONObject == null) {
            return;
        }
        Iterator keys = optJSONObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            VariantResponse variant = VariantResponse.fromJson(optJSONObject.getJSONObject(key));
            if (!key.equals(variant.id)) {
                throw new JSONException(strings[12]);
            }
            set.add(variant.parent.getId());
            ConfigValueMapper.addVariantByName(variant, map, map2);
            if (flag != 0) {
                break;
            }
        }
    }

    private static Set<String> parseKeys(JSONObject jSONObject, ConfigState metadata) throws JSONException {
        int flag = ControlFlags.state;
        HashSet hashSet = new HashSet();
        if (jSONObject.has(strings[6])) {
            JSONArray jSONArray = jSONObject.getJSONArray(strings[5]);
            for (int index = 0; index < jSONArray.length(); index++) {
                String string = jSONArray.getString(index);
                if (string == null || "".equals(string)) {
                    throw new ApptimizeException2(strings[4]);
                }
                hashSet.add(string);
                if (flag != 0) {
                    break;
                }
            }
        } else {
            DispatchKey dispatchKey = metadata.getConfig();
            if (dispatchKey instanceof BackendMapping) {
                Iterator<MappingRule> it = ((BackendMapping) dispatchKey).getRules().iterator();
                while (it.hasNext()) {
                    hashSet.add(it.next().getName());
                    if (flag != 0) {
                        break;
                    }
                }
            }
        }
        return hashSet;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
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

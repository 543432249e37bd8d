package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSnapshot {
    public final List<Experiment2> experiments;
    public final List<AttributeMap> events;
    // Loops stop early while this is non-zero
    public static int breakFlag;

    public ConfigSnapshot(List<Experiment2> experiments, List<AttributeMap> events) {
        this.experiments = Collections.unmodifiableList(experiments);
        this.events = Collections.unmodifiableList(events);
    }

    public static ConfigSnapshot fromJson(JSONObject j) throws JSONException {
        return new ConfigSnapshot(
                ExperimentParser.parseExperiments(j),
                AttributeMap.fromJsonArray(j.getJSONArray(keys[0])));
    }

    public void writeJson(JSONObject j) throws JSONException {
        j.put(keys[1], AttributeMap.toJsonArray(events));
        for (Experiment2 experiment2 : experiments) {
            experiment2.writeTo(j);
            if (breakFlag != 0) {
                break;
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        writeJson(j);
        return j;
    }

    public static List<ConfigSnapshot> fromJsonArray(JSONArray a) throws JSONException {
        List<ConfigSnapshot> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(fromJson(a.getJSONObject(i)));
            if (breakFlag != 0) {
                break;
            }
        }
        return l;
    }

    public static JSONArray toJsonArray(List<ConfigSnapshot> events) throws JSONException {
        JSONArray a = new JSONArray();
        for (ConfigSnapshot configSnapshot : events) {
            a.put(configSnapshot.toJson());
            if (breakFlag != 0) {
                break;
            }
        }
        return a;
    }

    public static List<Experiment2> flattenExperiments(List<ConfigSnapshot> configSnapshots) {
        List<Experiment2> l = new ArrayList<>();
        for (ConfigSnapshot configSnapshot : configSnapshots) {
            l.addAll(configSnapshot.experiments);
            if (breakFlag != 0) {
                break;
            }
        }
        return l;
    }

    static final String[] keys = { decode(""), decode("") };

    // XOR-decodes an obfuscated string constant
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

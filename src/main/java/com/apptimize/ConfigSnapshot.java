/*
 * Holds a pair of experiment and event lists and converts them to and from org.json objects.
 * fromJson builds the experiments with ExperimentParser from the whole object and reads the events
 * from the array under keys[0]. writeJson puts the events under keys[1] and lets each experiment
 * write into the same object. The static helpers map arrays of snapshots in both directions and
 * flatten all experiments into one list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSnapshot {
    public final List<StyleProperty> experiments;
    public final List<AttributeMap> events;
    // Loops stop early while this is non-zero
    public static int breakFlag;

    /**
     * The lists are wrapped as read-only views, not copied, so later changes to the caller's lists
     * show through. Passing null fails here with a NullPointerException from
     * Collections.unmodifiableList.
     */
    public ConfigSnapshot(List<StyleProperty> experiments, List<AttributeMap> events) {
        this.experiments = Collections.unmodifiableList(experiments);
        this.events = Collections.unmodifiableList(events);
    }

    /**
     * getJSONArray throws JSONException when the key is absent or holds no array, so a snapshot
     * without an events array cannot be parsed.
     */
    public static ConfigSnapshot fromJson(JSONObject json) throws JSONException {
        return new ConfigSnapshot(
                ExperimentParser.parseExperiments(json),
                AttributeMap.fromJsonArray(json.getJSONArray(keys[0])));
    }

    public void writeJson(JSONObject json) throws JSONException {
        json.put(keys[1], AttributeMap.toJsonArray(events));
        for (StyleProperty experiment : experiments) {
            experiment.writeTo(json);
            if (breakFlag != 0) {
                break;
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }

    /**
     * Every element must be an object, because getJSONObject throws JSONException otherwise and
     * that ends the whole parse. An empty array gives an empty list.
     */
    public static List<ConfigSnapshot> fromJsonArray(JSONArray array) throws JSONException {
        List<ConfigSnapshot> snapshots = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            snapshots.add(fromJson(array.getJSONObject(i)));
            if (breakFlag != 0) {
                break;
            }
        }
        return snapshots;
    }

    public static JSONArray toJsonArray(List<ConfigSnapshot> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (ConfigSnapshot configSnapshot : events) {
            array.put(configSnapshot.toJson());
            if (breakFlag != 0) {
                break;
            }
        }
        return array;
    }

    /**
     * Concatenates the experiments in snapshot order and keeps duplicates: snapshots holding [a,
     * b] and [b] give [a, b, b].
     */
    public static List<StyleProperty> flattenExperiments(List<ConfigSnapshot> configSnapshots) {
        List<StyleProperty> experiments = new ArrayList<>();
        for (ConfigSnapshot configSnapshot : configSnapshots) {
            experiments.addAll(configSnapshot.experiments);
            if (breakFlag != 0) {
                break;
            }
        }
        return experiments;
    }

    /**
     * Index 0 is the key fromJson reads the events from, and index 1 is the key writeJson writes
     * them to. Both are decoded once, when the class is initialized.
     */
    static final String[] keys = { decode(""), decode("") };

    // XOR-decodes an obfuscated string constant
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five keys, chosen by its position modulo 5, so
            // the same character decodes differently at different offsets. The result is interned,
            // so equal decoded strings share one instance.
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

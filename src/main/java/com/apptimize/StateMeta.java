/*
 * Thread-safe counters keyed by name that sum doubles, with a second pending map held back until
 * the state is marked complete. While partial, pending values collect separately; markComplete
 * folds them into values and from then on pending values go straight into values, until
 * markPartial switches back. Every method that touches the maps or the flag is synchronized, and
 * the whole state round-trips through JSON.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StateMeta {
    private final Map<String, Double> values;
    private final Map<String, Double> pending;
    private boolean complete;

    private StateMeta(Map<String, Double> values, Map<String, Double> pending, boolean complete) {
        this.values = values;
        this.pending = pending;
        this.complete = complete;
    }

    public static StateMeta create() {
        // A new instance starts partial with both maps empty.
        return new StateMeta(new HashMap<String, Double>(), new HashMap<String, Double>(), false);
    }

    public synchronized void recordValue(String key, double value) {
        add(values, key, value);
    }

    public synchronized void recordPendingValue(String key, double value) {
        // Example while partial: recordValue("x", 1) and recordPendingValue("x", 2) give values
        // x=1 and pending x=2; markComplete then leaves values x=3 and pending empty.
        add(complete ? values : pending, key, value);
    }

    public synchronized void markComplete() {
        complete = true;
        for (Map.Entry<String, Double> entry : pending.entrySet()) {
            add(values, entry.getKey(), entry.getValue());
        }
        pending.clear();
    }

    public synchronized void markPartial() {
        // Only the flag changes; values already folded in stay in values.
        complete = false;
    }

    private static void add(Map<String, Double> counters, String key, double value) {
        Double current = counters.get(key);
        // A missing key starts at the value itself, so adding 2 then 3 leaves 5.
        counters.put(key, current == null ? value : current + value);
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // new JSONObject copies the map contents at this moment, while the lock is still held.
        json.put("values", new JSONObject(values));
        json.put("pending", new JSONObject(pending));
        json.put("complete", complete);
        return json;
    }

    /**
     * Not synchronized, since the instance it builds is not yet shared.
     */
    public static StateMeta fromJson(JSONObject json) throws JSONException {
        return new StateMeta(read(json.getJSONObject("values")), read(json.getJSONObject("pending")),
                json.getBoolean("complete"));
    }

    private static Map<String, Double> read(JSONObject json) throws JSONException {
        Map<String, Double> counters = new HashMap<String, Double>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getDouble throws JSONException for a value that is not a number.
            counters.put(key, json.getDouble(key));
        }
        return counters;
    }
}

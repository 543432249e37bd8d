/*
 * An immutable snapshot of session identifiers, a time, a dispatch key, the set of enrolled ids
 * and persisted data, plus a label. The public constructor takes the label from Utils.getLabel.
 * Each with* method copies every other field, the label included, into a new instance. toJson and
 * fromJson map each field to a key of one JSON object. Optional strings are written with putOpt
 * and read back with optString defaulting to null, so a null value is stored as an absent key.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigState {
    private final String sessionId;
    private final String actor;
    private final String trigger;
    private final long time;
    private final DispatchKey config;
    private final Set<Long> enrolledIds;
    private final Map<String, Object> persistedData;
    private final String label;

    public ConfigState(String sessionId, String actor, String trigger, long time, DispatchKey config,
            Set<Long> enrolledIds, Map<String, Object> persistedData) {
        this(sessionId, actor, trigger, time, config, enrolledIds, persistedData, Utils.getLabel());
    }

    private ConfigState(String sessionId, String actor, String trigger, long time, DispatchKey config,
            Set<Long> enrolledIds, Map<String, Object> persistedData, String label) {
        this.sessionId = sessionId;
        this.actor = actor;
        this.trigger = trigger;
        this.time = time;
        this.config = config;
        // Both collections are copied before wrapping, so a caller that later changes its own set
        // or map does not change this state.
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<Long>(enrolledIds));
        this.persistedData = Collections.unmodifiableMap(new HashMap<String, Object>(persistedData));
        this.label = label;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getActor() {
        return actor;
    }

    public String getTrigger() {
        return trigger;
    }

    /**
     * Returns the time field boxed as a Long, so the result is never null.
     */
    public Long getStoredId() {
        return time;
    }

    public DispatchKey getConfig() {
        return config;
    }

    /**
     * Returns a new mutable copy on each call, unlike getPersistedData, which returns the
     * read-only view.
     */
    public Set<Long> getEnrolledIds() {
        return new HashSet<Long>(enrolledIds);
    }

    public Map<String, Object> getPersistedData() {
        return persistedData;
    }

    public String getLabel() {
        return label;
    }

    public ConfigState withEnrolledIds(Set<Long> ids) {
        // The existing label is passed on rather than fetched again from Utils.getLabel.
        return new ConfigState(sessionId, actor, trigger, time, config, ids, persistedData, label);
    }

    public ConfigState withPersistedData(Map<String, Object> data) {
        return new ConfigState(sessionId, actor, trigger, time, config, enrolledIds, data, label);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("session", sessionId);
        json.putOpt("actor", actor);
        json.putOpt("trigger", trigger);
        json.put("time", time);
        json.put("config", config.toJson());
        // Written as a JSON array of numbers, which fromJson reads back one by one with getLong.
        json.put("enrolled", new JSONArray(enrolledIds));
        json.put("persisted", JsonUtils.toJsonObject(persistedData));
        json.putOpt("label", label);
        return json;
    }

    public static ConfigState fromJson(JSONObject json, AppContext appContext) throws JSONException {
        Set<Long> ids = new HashSet<Long>();
        // enrolled, time, config and persisted are required: if any is missing, getJSONArray,
        // getLong or getJSONObject throws JSONException.
        JSONArray enrolled = json.getJSONArray("enrolled");
        for (int i = 0; i < enrolled.length(); i++) {
            ids.add(enrolled.getLong(i));
        }
        // Uses the private constructor so the stored label is restored rather than recomputed.
        return new ConfigState(json.optString("session", null), json.optString("actor", null),
                json.optString("trigger", null), json.getLong("time"),
                DispatchKey.fromJson(json.getJSONObject("config"), appContext), ids,
                JsonUtils.toStringMap(json.getJSONObject("persisted")),
                json.optString("label", null));
    }
}

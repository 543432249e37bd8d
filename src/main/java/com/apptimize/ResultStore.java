/*
 * Keeps one attribute map per AttributeType in memory and mirrors each map to the tracker as JSON
 * under its own key. The constructor loads every type's stored map. A change replaces a type's map
 * with an updated copy and writes it back only when the contents actually changed. The map readers
 * return copies, so callers can't alter the stored maps.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultStore {
    private static final String TAG = ResultStore.class.getSimpleName();
    private static final String KEY = "attributes.";

    private final EventTracker tracker;
    private final AppContext appContext;
    private final Map<AttributeType, Map<String, Object>> attributes =
            new EnumMap<AttributeType, Map<String, Object>>(AttributeType.class);

    public ResultStore(EventTracker tracker, AppContext appContext) {
        this.tracker = tracker;
        this.appContext = appContext;
        // Every type gets a map even when nothing is stored, so later attributes.get calls never
        // return null.
        for (AttributeType type : AttributeType.values()) {
            Map<String, Object> values = new HashMap<String, Object>();
            String stored = tracker.read(KEY + type.name());
            if (stored != null) {
                try {
                    values.putAll(JsonUtils.toStringMap(new JSONObject(stored)));
                } catch (JSONException e) {
                    Logger.warn(TAG, "unreadable attributes " + type, e);
                }
            }
            attributes.put(type, values);
        }
    }

    public synchronized boolean setAttributes(AttributeType type, Map<String, Object> values) {
        // Null or empty input changes nothing and returns false without writing.
        if (values == null || values.isEmpty()) {
            return false;
        }
        Map<String, Object> current = attributes.get(type);
        Map<String, Object> updated = new HashMap<String, Object>(current);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // A null value deletes its key. For example, current {a=1, b=2} updated with {b=null,
            // c=3} gives {a=1, c=3}.
            if (entry.getValue() == null) {
                updated.remove(entry.getKey());
            } else {
                updated.put(entry.getKey(), entry.getValue());
            }
        }
        // Only a real content change is stored and returns true. Setting the same values twice
        // therefore writes once.
        if (MapEquality.areEqual(current, updated)) {
            return false;
        }
        attributes.put(type, updated);
        persist(type);
        return true;
    }

    public synchronized void clearAttributes(AttributeType type) {
        if (!attributes.get(type).isEmpty()) {
            attributes.put(type, new HashMap<String, Object>());
            persist(type);
        }
    }

    /**
     * Runs under the caller's lock. If serialization fails, the failure is logged and reported,
     * and the tracker keeps its previous value while memory already holds the new map.
     */
    private void persist(AttributeType type) {
        String value;
        try {
            value = JsonUtils.toJsonObject(attributes.get(type)).toString();
        } catch (JSONException e) {
            Logger.warn(TAG, "attributes not stored " + type, e);
            appContext.getErrorReporter().report(ErrorCode.PERSIST_FAILURE, e);
            return;
        }
        tracker.write(KEY + type.name(), value);
    }

    public synchronized Object getAttribute(AttributeType type, String key) {
        return attributes.get(type).get(key);
    }

    public synchronized Map<String, Object> getAttributesOfType(AttributeType type) {
        return new HashMap<String, Object>(attributes.get(type));
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeGroup group) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Types are merged in the group's order, so a key in a later type overwrites the same key
        // from an earlier one.
        for (AttributeType type : group.getTypes()) {
            result.putAll(attributes.get(type));
        }
        return result;
    }

    public Map<String, Object> getId(AttributeGroup group) {
        return getAttributesFor(group);
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return getAttributesOfType(AttributeType.USER_ATTRIBUTES);
    }

    public synchronized Map<String, Object> getDeviceProperties() {
        return getAttributesOfType(AttributeType.CONTEXT_VARIABLES);
    }

    public synchronized Map<String, Object> getDefaultAttributes() {
        Map<String, Object> result = new HashMap<String, Object>();
        // EnumMap iterates in declaration order, so when keys clash the later types win. User
        // attributes are left out entirely.
        for (Map.Entry<AttributeType, Map<String, Object>> entry : attributes.entrySet()) {
            if (entry.getKey() != AttributeType.USER_ATTRIBUTES) {
                result.putAll(entry.getValue());
            }
        }
        return result;
    }
}

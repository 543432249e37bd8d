/*
 * Base record for an outgoing event. Its constructor copies fixed metadata from a params builder,
 * and it keeps an ordered map of subclass-specific values. Subclasses call put from their
 * constructors. getData merges those values with the metadata into one JSON object. The static
 * parse helpers read the sequence, timestamp and attributes back out of such JSON.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMeta {
    static boolean debugMode = false;

    final long sequence;
    private final long timestamp;
    private final long deviceTime;
    private final long elapsedRealtime;
    private final long startOffset;
    private final int type;
    private final String name;
    private final Map<String, Object> attributes;
    /**
     * A LinkedHashMap keeps the values in the order subclasses added them.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    EventMeta(ParamsBuilderBase<?, ?> builder, int type, String name) {
        this.sequence = builder.sequence;
        this.timestamp = builder.timestamp;
        this.deviceTime = builder.deviceTime;
        this.elapsedRealtime = builder.elapsedRealtime;
        this.startOffset = builder.startOffset;
        this.type = type;
        this.name = name;
        // The identity map is copied and made read-only, so later builder changes do not leak in.
        // A null identity becomes an empty map, so getAttributes never returns null.
        this.attributes = builder.identity == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<String, Object>(builder.identity));
    }

    final void put(String key, Object value) {
        values.put(key, value);
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public JSONObject getData() throws JSONException {
        JSONObject json = JsonUtils.toJsonObject(values);
        // Metadata is written after the values. A value put under a key such as "type" or
        // "sequence" is therefore overwritten by the metadata field.
        json.put("type", type);
        json.put("name", name);
        json.put("sequence", sequence);
        json.put("timestamp", timestamp);
        json.put("deviceTime", deviceTime);
        json.put("elapsedRealtime", elapsedRealtime);
        json.put("startOffset", startOffset);
        json.put("attributes", JsonUtils.toJsonObject(attributes));
        return json;
    }

    static long parseSequence(JSONObject json) throws JSONException {
        // getLong throws JSONException when the key is missing or cannot be read as a number.
        return json.getLong("sequence");
    }

    static long parseTimestamp(JSONObject json) throws JSONException {
        return json.getLong("timestamp");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseAttributes(JSONObject json) throws JSONException {
        // The double cast through a wildcard map only changes the generic type. The types inside
        // the map that JsonUtils.toMap returns are not checked.
        return (Map<String, Object>) (Map<?, ?>) JsonUtils.toMap(json.getJSONObject("attributes"));
    }
}

/*
 * Immutable record of one experiment's state: its name, test id, variant id and the messages it
 * carries, with JSON conversion. of copies these from a BasicExperimentInfo, and fromJson rebuilds
 * the messages through MessageBuilder.parse.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateData {
    private final String name;
    private final Long test;
    private final long variantId;
    private final List<MessageBuilder> messages;

    StateData(String name, Long test, long variantId, List<MessageBuilder> messages) {
        this.name = name;
        this.test = test;
        this.variantId = variantId;
        // Copied and wrapped, so the caller's list can change later without affecting this object.
        this.messages = Collections.unmodifiableList(new ArrayList<MessageBuilder>(messages));
    }

    static StateData of(BasicExperimentInfo experiment) {
        return new StateData(experiment.getExperimentName(), experiment.getId(), experiment.getVariantId(),
                experiment.getChanges());
    }

    public String getName() {
        return name;
    }

    public Long getTest() {
        return test;
    }

    public long getVariantId() {
        return variantId;
    }

    public List<MessageBuilder> getMessages() {
        return messages;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray messagesJson = new JSONArray();
        for (MessageBuilder message : messages) {
            messagesJson.put(message.toJson());
        }
        JSONObject json = new JSONObject();
        // putOpt leaves out the name field when name is null; fromJson's optString with a null
        // fallback then restores null.
        json.putOpt("name", name);
        json.put("test", test);
        // The variant id is stored under the JSON key "version", which fromJson reads back into
        // variantId.
        json.put("version", variantId);
        json.put("messages", messagesJson);
        return json;
    }

    public static StateData fromJson(JSONObject json, AppContext appContext) throws JSONException {
        List<MessageBuilder> messages = new ArrayList<MessageBuilder>();
        JSONArray messagesJson = json.getJSONArray("messages");
        for (int i = 0; i < messagesJson.length(); i++) {
            // Each element must be a JSON object; parsing runs in array order, so message order
            // survives a round trip.
            messages.add(MessageBuilder.parse(messagesJson.getJSONObject(i), appContext));
        }
        // getLong throws JSONException when test or version is missing.
        return new StateData(json.optString("name", null), json.getLong("test"), json.getLong("version"), messages);
    }
}

/*
 * An event that batches attribute maps. It uses the fixed type value 9, turns each entry in the
 * builder's event list into JSON, and stores the resulting list under "events".
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EventRequest extends EventMeta {
    EventRequest(EventRequestBuilder<?> builder) {
        super(builder, 9, "");
        List<JSONObject> events = new ArrayList<JSONObject>();
        List<?> records = EventRequestBuilder.getEvents(builder);
        // A null event list still stores an empty events list.
        if (records != null) {
            for (Object record : records) {
                // Every entry must be an AttributeMap; any other object throws ClassCastException.
                events.add(((AttributeMap) record).toJson());
            }
        }
        put("events", events);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends EventRequestBuilder<Builder> {
        @Override
        protected Builder self() {
            return this;
        }
    }
}

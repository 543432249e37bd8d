package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Self-typed, so chained setters keep the subclass type.
 */
public abstract class NamedEventRequestBuilder<T extends NamedEventRequestBuilder<T>> extends ParamsBuilderBase<T, NamedEventRequest> {
    String name;
    EventType eventType;
    HashMap<String, Object> attributes;

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setEventType(EventType eventType) {
        this.eventType = eventType;
        return self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        // Copies the map, so the caller's later changes are not seen; null stays null.
        this.attributes = attributes == null ? null : new HashMap<String, Object>(attributes);
        return self();
    }

    @Override
    public NamedEventRequest build() {
        return new NamedEventRequest(this);
    }
}
